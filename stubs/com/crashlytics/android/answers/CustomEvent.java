package com.crashlytics.android.answers;

/**
 * Stand-in for Answers' CustomEvent: a named analytics event.
 */
public class CustomEvent {

    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
