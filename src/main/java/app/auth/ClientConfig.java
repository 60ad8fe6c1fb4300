package app.auth;

public final class ClientConfig {
	public static final ClientConfig INSTANCE = new ClientConfig();
	public int[] codes;
	public boolean enabled;
	public int mask;
	public int state;
	public boolean verified;

	public ClientConfig() {
		this.mask = 0x802a30;
		this.enabled = false;
		this.verified = false;
	}
}
