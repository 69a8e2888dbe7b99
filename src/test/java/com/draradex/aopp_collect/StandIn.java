package com.draradex.aopp_collect;

import java.io.IOException;
import java.util.Calendar;

import org.junit.rules.ExternalResource;

import appserver.AppServer;

/** Runs the app server stand-in for each test, with the app pointed at it. */
public class StandIn extends ExternalResource {
    AppServer server;

    /** The declaration period that the app computes from today's year, such as "2025/2026". */
    static String currentPeriod() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return (year - 1) + "/" + year;
    }

    @Override
    protected void before() throws IOException {
        server = AppServer.start(0, "stubs/seed.txt");
        Globals.HOSTURL = server.url();
        // the seeded OP 1 (kati01) grows Toroniou and Sotubaka in the current period, whatever the year
        server.addCulture("1", "1", currentPeriod());
        server.addCulture("1", "3", currentPeriod());
    }

    @Override
    protected void after() {
        server.stop();
    }
}
