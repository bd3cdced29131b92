// Stand-in for Google API client's com.google.api.client.util.DateTime (getValue(): milliseconds).
package com.google.api.client.util;

import java.util.Date;

public final class DateTime {

    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    public DateTime(Date date) {
        this(date.getTime());
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Gives Date's default text, not the library's RFC 3339 form.
        return new Date(value).toString();
    }
}
