// Stand-in for Crashlytics, a crash reporting service that is not served: reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
