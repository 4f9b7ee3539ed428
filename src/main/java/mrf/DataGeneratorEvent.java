package mrf;

public class DataGeneratorEvent {

    /**
     * Carries only the source generator, with no details of what changed.
     */
    DataGenerator generator;

    /* Construct an object of the DataGeneratorEvent class. */
    public DataGeneratorEvent(DataGenerator eventSource) {
        generator = eventSource;
    }

    /* Get the data source that fired the DataGeneratorEvent. */
    public DataGenerator getDataGenerator() {
        return generator;
    }
}
