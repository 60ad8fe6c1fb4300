package a0;

public class ScheduleFiles {
}
