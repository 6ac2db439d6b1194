package events

/**
 * Posted when the station data has been loaded.
 */
class MetadataEvent
