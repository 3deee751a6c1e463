package tangram.services;

/**
 * Prihlaseny klient API.
 */
public final class Client {
    /**
     * This is the client type of a collector device.
     */
    public static final String TYPE_COLLECTOR = "COLLECTOR";

    public final String login;
    public final String type;

    public Client(String login, String type) {
        this.login = login;
        this.type = type;
    }

    public boolean isCollector() {
        return TYPE_COLLECTOR.equals(type);
    }
}
