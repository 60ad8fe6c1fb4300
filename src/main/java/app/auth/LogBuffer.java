package app.auth;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

public final class LogBuffer {
	public final ArrayList entries = new ArrayList();

	public final void clear() {
		synchronized(this.entries) {
			this.entries.clear();
		}
	}

	public final Bundle toBundle() {
		StringBuilder builder = new StringBuilder();
		synchronized(this.entries) {
			Iterator it = this.entries.iterator();
			while(it.hasNext()) {
				builder.append((String) it.next());
				builder.append("\n");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putString("L", builder.toString());
		return bundle;
	}
}
