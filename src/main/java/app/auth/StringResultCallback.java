package app.auth;

import app.token.TokenFetcher;

public final class StringResultCallback implements TokenFetcher.Callback {
	public final String[] results;

	public StringResultCallback(String[] results) {
		this.results = results;
	}

	@Override public final void onError(Exception e) {}
	@Override public final void onResult(String result) {
		this.results[0] = result;
	}
}
