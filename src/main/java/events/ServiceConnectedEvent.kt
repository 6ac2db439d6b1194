package events

/**
 * Posted when RadioService has been bound.
 */
class ServiceConnectedEvent
