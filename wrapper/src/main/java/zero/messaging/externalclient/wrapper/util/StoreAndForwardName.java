/*
 * Builds and parses Store and Forward names of the form
 * storeAndForward:<broker>/<type>[/<resource>], where type is queue, topic, connectionFactory or
 * syncQueue. Both constructors go through buildStoreAndForwardQueueName, so parsed and built names
 * pass the same checks, and toString returns the rebuilt form. Queue and topic names need a
 * resource segment; the other two types carry none. Fields are assigned only in the constructors.
 */
package zero.messaging.externalclient.wrapper.util;

/**
 * A helper class that models names of Store and Forward services.
 */
public class StoreAndForwardName {

    public final static int MAX_BROKER_NAME_LENGTH = 20;
    public final static int MAX_QUEUE_NAME_LENGTH = 79;

    public enum Type { QUEUE, TOPIC, CONNECTION_FACTORY, SYNC_QUEUE }

    public final static String STORE_AND_FORWARD = "storeAndForward:";

    /**
     * Static utility method to parse a Store and Forward name and return a new
     * instance.
     * 
     * @param name store and forward name to be parsed
     * @return a new instance of <code>StoreAndForwardName</code> representing
     *         the Store and Forward name supplied.
     */
    public static StoreAndForwardName parse(String name) {
        return new StoreAndForwardName(name);
    }

    public static String buildStoreAndForwardQueueName(String brokerName,
                                                       String resourceName,
                                                       Type resourceType) {
        // Broker must be 1 to 20 characters with no slash, since slash separates the segments; a
        // null broker throws NullPointerException here.
        if ((brokerName.indexOf('/') >= 0) || (brokerName.length() == 0)
            || (brokerName.length() > MAX_BROKER_NAME_LENGTH))
            throw new IllegalArgumentException("brokerName invalid: " + brokerName);

        // These two types have no resource segment, so resourceName is not checked and may be
        // null: (b1, null, SYNC_QUEUE) gives storeAndForward:b1/syncQueue.
        if (resourceType == Type.CONNECTION_FACTORY)
            return STORE_AND_FORWARD + brokerName +
                    "/" + CONNECTION_FACTORY_STR;
        if (resourceType == Type.SYNC_QUEUE)
            return STORE_AND_FORWARD + brokerName +
                    "/" + SYNC_QUEUE_STR;

        if ((resourceName.length() == 0)
            || (resourceName.length() > MAX_QUEUE_NAME_LENGTH))
            throw new IllegalArgumentException("resourceName invalid: " + resourceName);

        // Any other type, including null, is written as queue: (b1, orders, QUEUE) gives
        // storeAndForward:b1/queue/orders.
        return STORE_AND_FORWARD + brokerName + "/"
            + (resourceType == Type.TOPIC ? TOPIC_STR : QUEUE_STR)
            + "/" + resourceName;
    }

    private static String TOPIC_STR = "topic";

    private static String QUEUE_STR = "queue";

    private static String CONNECTION_FACTORY_STR = "connectionFactory";

    private static String SYNC_QUEUE_STR = "syncQueue";

    private String fullName;

    private String brokerName;

    private String resourceName;

    private Type resourceType;

    public StoreAndForwardName(String fullName) {
        if (fullName.startsWith(STORE_AND_FORWARD) == false)
            throw new IllegalArgumentException("fullName: " + fullName);

        // Limit 3 keeps later slashes in the resource: storeAndForward:b1/queue/a/b splits into
        // storeAndForward:b1, queue and a/b.
        String[] segments = fullName.split("/", 3);
        final int BROKER_SEGMENT = 0;
        final int TYPE_SEGMENT = 1;
        final int RESOURCE_SEGMENT = 2;
        if (segments.length < 2)
            throw new IllegalArgumentException("fullName: " + fullName);

        // Length limits are not checked here; the rebuild at the end rejects a broker over 20
        // characters.
        brokerName = segments[BROKER_SEGMENT].substring(STORE_AND_FORWARD.length());
        if (brokerName.length() == 0)
            throw new IllegalArgumentException("fullName: " + fullName);

        // Type text is matched case-sensitively, so Queue or TOPIC is rejected.
        if (CONNECTION_FACTORY_STR.equals(segments[TYPE_SEGMENT]))
            resourceType = Type.CONNECTION_FACTORY;
        else if (SYNC_QUEUE_STR.equals(segments[TYPE_SEGMENT]))
                resourceType = Type.SYNC_QUEUE;
        else if (TOPIC_STR.equals(segments[TYPE_SEGMENT]))
            resourceType = Type.TOPIC;
        else if (QUEUE_STR.equals(segments[TYPE_SEGMENT]))
            resourceType = Type.QUEUE;
        else
            throw new IllegalArgumentException("fullName: " + fullName);

        // For connectionFactory and syncQueue a third segment is ignored and resourceName stays
        // null, so storeAndForward:b1/syncQueue/x parses to storeAndForward:b1/syncQueue.
        if ((resourceType == Type.QUEUE) || (resourceType == Type.TOPIC)) {
            if (segments.length < 3)
                throw new IllegalArgumentException("fullName: " + fullName);

            resourceName = segments[RESOURCE_SEGMENT];
            if (resourceName.length() == 0)
                throw new IllegalArgumentException("fullName: " + fullName);
        }

        this.fullName = buildStoreAndForwardQueueName(brokerName, resourceName,
                                                      resourceType);
    }

    public StoreAndForwardName(String brokerName, String resourceName,
                               Type resourceType) {
        // Validation throws before any field is assigned.
        fullName =
                buildStoreAndForwardQueueName(brokerName, resourceName, resourceType);

        this.brokerName = brokerName;
        this.resourceName = resourceName;
        this.resourceType = resourceType;
    }

    public String toString() {
        return fullName;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Type getResourceType() {
        return resourceType;
    }
}
