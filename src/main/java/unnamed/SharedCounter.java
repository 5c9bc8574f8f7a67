package unnamed;

public final class SharedCounter {
    /**
     * 0 connects over Wi-Fi and 1 over Bluetooth. Static and unsynchronized, so all threads and
     * instances share one value.
     */
    public static int connectionType = 0;

    public SharedCounter() {
        super();
    }

}
