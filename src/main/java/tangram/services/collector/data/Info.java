package tangram.services.collector.data;

/**
 * Informacia o serveri.
 */
public class Info {
    public String version;
    public java.util.Date time;
}
