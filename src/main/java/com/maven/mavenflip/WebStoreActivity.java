package com.maven.mavenflip;

/** The web store of the actual publication (its lojaProdutoUrl). */
public class WebStoreActivity extends GenericWebActivity {

	@Override
	protected String getUrl() {
		return App.actualPublish != null ? App.actualPublish.getLojaProdutoUrl() : null;
	}
}
