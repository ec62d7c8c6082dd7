package keller.com.takemeout.events;

import keller.com.takemeout.TakeMeOutActivity;

/**
 * Activity for showing an event on a map.
 */
public class EventInMapActivity extends TakeMeOutActivity {
}
