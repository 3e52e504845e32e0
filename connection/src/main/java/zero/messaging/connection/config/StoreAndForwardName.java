/*
 * Builds and parses names of the form storeAndForward:<broker>/<type>, or
 * storeAndForward:<broker>/<type>/<resource> for queues and topics, where type is queue, topic,
 * connectionFactory or syncQueue. Both constructors end in the static toString, so every instance
 * has passed the same length and slash checks and holds a normalised full name.
 */
package zero.messaging.connection.config;

/**
 * Local store and forward resource names.
 */
public class StoreAndForwardName {

	/**
	 * CONNECTION_FACTORY and SYNC_QUEUE name one resource per broker and carry no resource name;
	 * QUEUE and TOPIC need one.
	 */
	public static enum Type {
		QUEUE, TOPIC, CONNECTION_FACTORY, SYNC_QUEUE
	};

	public static StoreAndForwardName parse(String resourceName) throws IllegalArgumentException {
		return new StoreAndForwardName(resourceName);
	}

	/**
	 * Validates the arguments and builds the full name from them.
	 */
	public static String toString(String brokerName, String resourceName, Type resourceType) throws IllegalArgumentException {
		// Broker names must be 1 to 20 characters with no slash, since the slash separates
		// segments. A null broker name fails here with NullPointerException.
		if (brokerName.indexOf('/') >= 0 || brokerName.length() == 0 || brokerName.length() > MessagingConfigManager.MAX_BROKER_NAME_LENGTH) {
			throw new IllegalArgumentException("brokerName: " + brokerName);
		}
		// For example, broker b1 gives storeAndForward:b1/connectionFactory. resourceName is never
		// read on this path, so it may be null.
		if (resourceType == Type.CONNECTION_FACTORY) {
			return STORE_AND_FORWARD + brokerName + "/" + CONNECTION_FACTORY_STR;
		}
		if (resourceType == Type.SYNC_QUEUE) {
			return STORE_AND_FORWARD + brokerName + "/" + SYNC_QUEUE_STR;
		}
		// Only queue and topic names are length-checked, to 1 through 79 characters. For example,
		// (b1, orders, QUEUE) gives storeAndForward:b1/queue/orders.
		if (resourceName.length() == 0 || resourceName.length() > MessagingConfigManager.MAX_QUEUE_NAME_LENGTH) {
			throw new IllegalArgumentException("resourceName: " + resourceName);
		}
		return STORE_AND_FORWARD + brokerName + "/" + (resourceType == Type.TOPIC ? TOPIC_STR : QUEUE_STR) + "/" + resourceName;
	}

	private static String STORE_AND_FORWARD = "storeAndForward:";
	private static String TOPIC_STR = "topic";
	private static String QUEUE_STR = "queue";
	private static String CONNECTION_FACTORY_STR = "connectionFactory";
	private static String SYNC_QUEUE_STR = "syncQueue";

	private String fullName;
	private String brokerName;
	private String resourceName;
	private Type resourceType;

	/**
	 * Parse a full name.
	 * 
	 * @param fullName
	 * @throws IllegalArgumentException
	 *             if fullName is invalid.
	 */
	public StoreAndForwardName(String fullName) throws IllegalArgumentException {
		if (!fullName.startsWith(STORE_AND_FORWARD)) {
			throw new IllegalArgumentException("fullName: " + fullName);
		}
		// The limit of 3 keeps any further slashes inside the resource name:
		// storeAndForward:b1/topic/a/b splits into storeAndForward:b1, topic and a/b.
		String[] segments = fullName.split("/", 3);
		if (segments.length < 2) {
			throw new IllegalArgumentException("fullName: " + fullName);
		}
		// A broker name longer than 20 characters passes this check but is rejected by toString at
		// the end of the constructor.
		brokerName = segments[0].substring(STORE_AND_FORWARD.length());
		if (brokerName.length() == 0) {
			throw new IllegalArgumentException("fullName: " + fullName);
		}
		if (CONNECTION_FACTORY_STR.equals(segments[1])) {
			resourceType = Type.CONNECTION_FACTORY;
		} else if (SYNC_QUEUE_STR.equals(segments[1])) {
			resourceType = Type.SYNC_QUEUE;
		} else if (TOPIC_STR.equals(segments[1])) {
			resourceType = Type.TOPIC;
		} else if (QUEUE_STR.equals(segments[1])) {
			resourceType = Type.QUEUE;
		} else {
			throw new IllegalArgumentException("fullName: " + fullName);
		}
		// For connectionFactory and syncQueue, any third segment is ignored and resourceName stays
		// null.
		if (resourceType == Type.QUEUE || resourceType == Type.TOPIC) {
			if (segments.length < 3) {
				throw new IllegalArgumentException("fullName: " + fullName);
			}
			resourceName = segments[2];
			if (resourceName.length() == 0) {
				throw new IllegalArgumentException("fullName: " + fullName);
			}
		}
		// Rebuilding the name applies the length checks and normalises the result, so
		// storeAndForward:b1/syncQueue/x becomes storeAndForward:b1/syncQueue.
		this.fullName = toString(brokerName, resourceName, resourceType);
	}

	/**
	 * @param brokerName
	 *            the target broker name.
	 * @param resourceName
	 *            (ignored if type is CONNECTION_FACTORY or SYNC_QUEUE).
	 * @param resourceType
	 *            the resource type.
	 * @throws IllegalArgumentException
	 *             if arguments are invalid.
	 */
	public StoreAndForwardName(String brokerName, String resourceName, Type resourceType) throws IllegalArgumentException {
		// resourceName is kept exactly as passed, even for types whose full name ignores it.
		this.fullName = toString(brokerName, resourceName, resourceType);
		this.brokerName = brokerName;
		this.resourceName = resourceName;
		this.resourceType = resourceType;
	}

	@Override
	public String toString() {
		return fullName;
	}

	/**
	 * @return the brokerName
	 */
	public String getBrokerName() {
		return brokerName;
	}

	/**
	 * @return the resourceName
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * @return the resourceType
	 */
	public Type getResourceType() {
		return resourceType;
	}

}
