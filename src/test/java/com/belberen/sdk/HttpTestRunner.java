package com.belberen.sdk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs tests that send HTTP: httpclient's org.apache.http classes are loaded from the class path,
 * not from android-all, whose older copies clash with them. The extra class entry keeps these
 * sandboxes apart from the plain runner's, which Robolectric would otherwise share.
 */
public class HttpTestRunner extends RobolectricTestRunner
{
	public HttpTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass(HttpTestRunner.class.getName())
				.build();
	}
}
