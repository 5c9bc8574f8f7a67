package unnamed;

public final class SharedCounter {
    /**
     * Static and unsynchronized, so all threads and instances share one value.
     */
    public static int counter = 0;

    public SharedCounter() {
        super();
    }

}
