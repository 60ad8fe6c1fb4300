package app.core;

/**
 * Empty and not final, so subclasses add all of its content.
 */
public class ScheduleFiles {
}
