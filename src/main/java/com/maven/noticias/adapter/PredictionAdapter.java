/*
 * A RecyclerView adapter that shows Prediction titles, one text row each. It keeps the caller's
 * list by reference, returns that same list from getPredictions, and limits how many rows are
 * shown with the pesqMax integer resource.
 */
package com.maven.noticias.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.lancamentos.R;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.model.Prediction;
import com.maven.noticias.util.ScalableTextView;

import java.util.List;

public class PredictionAdapter extends RecyclerView.Adapter<PredictionAdapter.PredictionHolder> {

    private final Context context;
    private final List<Prediction> predictions;

    /**
     * Returns the held list itself, so changes made through it reach the adapter.
     */
    public List<Prediction> getPredictions() {
        return predictions;
    }

    public PredictionAdapter(Context context, List<Prediction> prediction) {
        this.context = context;
        this.predictions = prediction;
    }

    @Override
    public PredictionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.it_prediction, parent, false);
        return new PredictionHolder(v);
    }

    @Override
    public void onBindViewHolder(PredictionHolder holder, int position) {
        holder.bind(predictions.get(position));
    }

    @Override
    public int getItemCount() {
        // The cap is read from resources on every call. With 12 predictions and pesqMax 5, only 5
        // rows are shown, and items past index 4 are never bound.
        int MAX_ITEMS = context.getResources().getInteger(R.integer.pesqMax);

        return predictions.size() < MAX_ITEMS ? predictions.size() : MAX_ITEMS;
    }

    class PredictionHolder extends RecyclerView.ViewHolder {
        private ScalableTextView title;

        PredictionHolder(View view) {
            super(view);
            title = (ScalableTextView) view.findViewById(R.id.prediction);

            // Registers the title with MavenFlipApp.addTV, as NewsAdapter does for its text views.
            MavenFlipApp.addTV(title);
        }

        void bind(final Prediction prediction) {

            title.setText(prediction.getTitle());
        }
    }
}
