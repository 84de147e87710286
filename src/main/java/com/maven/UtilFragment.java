package com.maven;

import android.support.v4.app.Fragment;

/** Common base of the app's support fragments (NewsFragment). */
public class UtilFragment extends Fragment {
}
