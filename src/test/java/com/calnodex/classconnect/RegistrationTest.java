package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: a new phone registers and lands on its school list. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void newPhoneRegistersAndOpensSchools() throws Exception {
		CC_School school = TestSupport.registerPhone("5550101");
		assertNotNull(school);
		assertEquals("U101", AppSession.getInstance().getUserKey());
	}
}
