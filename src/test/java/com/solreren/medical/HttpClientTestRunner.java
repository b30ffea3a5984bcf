package com.solreren.medical;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the served Apache HttpClient 4.5: android-all holds an old org.apache.http, and the
 * sandbox would load that one first (HttpClients.createDefault() then fails), so the package is left
 * to the test's own class path. (Robolectric reuses a sandbox whose configuration equals this one, and its
 * equals() does not compare the packages, so one class is named too: these tests get their own sandbox.)
 */
public class HttpClientTestRunner extends RobolectricTestRunner {
    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.impl.client.HttpClients").build();
    }
}
