package app.journey.store;

import app.consumption.storage.AnalyticsLogger;

/**
 * The event part of the database facade, under the name the client uses for it.
 */
public class EventRepository extends AnalyticsLogger {
}
