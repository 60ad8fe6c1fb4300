package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import app.schedule.ScheduleRefresher;

import com.zenbenor.receiver.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class ProfileStore {
	public final Context context;
	public final SharedPreferences prefs;
	public String device;
	public String mqServer;
	public String qname;
	public String toex;
	public int slot;
	public String fromex;
	public String qrepex;
	public String rpcex;

	public static void deleteFrom(Context ctx, int minSlot) {
		for (int i = countSlots(ctx) - 1; i >= minSlot; --i) {
			try {
				File bks = certFile(ctx, i, true);
				if (bks.exists()) bks.delete();
				File p12 = certFile(ctx, i, false);
				if (p12.exists()) p12.delete();
				new ProfileStore(ctx, i).removeSlot(i);
			} catch (Exception ignored) {}
		}
	}

	public static int compactSlots(Context ctx, int startSlot) {
		int total = countSlots(ctx);
		int newCount = 0;
		for (int i = startSlot; i < total; ++i) {
			boolean isLast = (i == total - 1);
			if (i != newCount) {
				try {
					File srcBks = certFile(ctx, i, true);
					File srcP12 = certFile(ctx, i, false);
					if (srcBks.exists() && srcP12.exists()) {
						ProfileStore prof = new ProfileStore(ctx, i);
						File dstBks = certFile(ctx, newCount, true);
						copyFile(srcBks, dstBks);
						File dstP12 = certFile(ctx, newCount, false);
						copyFile(srcP12, dstP12);
						prof.saveSlot(newCount);
						if (isLast) {
							srcBks.delete();
							srcP12.delete();
							prof.removeSlot(i);
						}
					}
				} catch (Exception ignored) {}
			}
			++newCount;
		}
		return total - startSlot;
	}

	public ProfileStore(Context ctx) {
		this.slot = 0;
		this.context = ctx;
		this.prefs = ctx.getSharedPreferences("p0", Context.MODE_PRIVATE);
	}

	public ProfileStore(Context ctx, int slot) {
		this(ctx);
		this.slot = slot;
		this.device = this.getPref(R.string.pref_device);
		this.mqServer = this.getPref(R.string.pref_mq_server);
		this.qname = this.getPref(R.string.pref_qname);
		this.toex = this.getPref(R.string.pref_toex);
		this.fromex = this.getPref(R.string.pref_fromex);
		this.qrepex = this.getPref(R.string.pref_qrepex);
		this.rpcex = this.getPref(R.string.pref_rpcex);
	}

	public static void copyFile(File src, File dst) throws IOException {
		try (FileInputStream fis = new FileInputStream(src); FileOutputStream fos = new FileOutputStream(dst)) {
			FileChannel srcCh = fis.getChannel();
			FileChannel dstCh = fos.getChannel();
			srcCh.transferTo(0L, srcCh.size(), dstCh);
		}
	}

	public static File certFile(Context ctx, int slot, boolean isTrust) {
		String name = ctx.getString(R.string.certFileName) + slot + (isTrust ? ".bks" : ".p12");
		return new File(ctx.getFilesDir(), name);
	}

	public static int countSlots(Context ctx) {
		int i = 0;
		while (certFile(ctx, i, true).exists() && certFile(ctx, i, false).exists()) {
			++i;
		}
		return i;
	}

	public final String getPref(int resId) {
		String key = this.context.getString(resId) + this.slot;
		return this.prefs.getString(key, "");
	}

	public final void removeSlot(int slot) {
		SharedPreferences.Editor ed = this.prefs.edit();
		ed.remove(this.context.getString(R.string.pref_device) + slot);
		ed.remove(this.context.getString(R.string.pref_mq_server) + slot);
		ed.remove(this.context.getString(R.string.pref_qname) + slot);
		ed.remove(this.context.getString(R.string.pref_toex) + slot);
		ed.remove(this.context.getString(R.string.pref_fromex) + slot);
		ed.remove(this.context.getString(R.string.pref_qrepex) + slot);
		ed.remove(this.context.getString(R.string.pref_rpcex) + slot);
		ed.commit();
		ScheduleRefresher.refresh();
	}

	public final void saveSlot(int slot) {
		SharedPreferences.Editor ed = this.prefs.edit();
		ed.putString(this.context.getString(R.string.pref_device) + slot, this.device);
		ed.putString(this.context.getString(R.string.pref_mq_server) + slot, this.mqServer);
		ed.putString(this.context.getString(R.string.pref_qname) + slot, this.qname);
		ed.putString(this.context.getString(R.string.pref_toex) + slot, this.toex);
		ed.putString(this.context.getString(R.string.pref_fromex) + slot, this.fromex);
		ed.putString(this.context.getString(R.string.pref_qrepex) + slot, this.qrepex);
		ed.putString(this.context.getString(R.string.pref_rpcex) + slot, this.rpcex);
		ed.commit();
		ScheduleRefresher.refresh();
	}
}
