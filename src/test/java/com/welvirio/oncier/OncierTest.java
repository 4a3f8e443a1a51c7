/*
 * Tests Oncier against a live MySQL database and checks what was stored by reading it back over
 * separate JDBC connections. The tests cover direct inserts, a queued insert that is sent after
 * cleanup, the demo main and a bad login.
 */
package com.welvirio.oncier;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;

// the jobs, against the database of the README's set-up
public class OncierTest
{
	static final String URL = "jdbc:mysql://127.0.0.1/EquityProp";
	/**
	 * JUnit makes a new instance for each test, so each test writes to its own fresh series.
	 */
	final String name = "test." + System.nanoTime();

	// the values stored in a series, read back with plain JDBC
	static List<Double> values (String series) throws Exception
	{
		List<Double> list = new ArrayList<Double>();
		try (Connection c = DriverManager.getConnection(URL, "oncier", "oncier"))
		{
			PreparedStatement st = c.prepareStatement("SELECT value FROM series_data JOIN series USING (series_id) WHERE name = ?");
			st.setString(1, series);
			ResultSet res = st.executeQuery();
			while (res.next()) list.add(res.getDouble(1));
		}
		return list;
	}

	// the prepared statements the server holds open
	static int preparedOnServer () throws Exception
	{
		try (Connection c = DriverManager.getConnection(URL, "oncier", "oncier"))
		{
			ResultSet res = c.createStatement().executeQuery("SHOW GLOBAL STATUS LIKE 'Prepared_stmt_count'");
			res.next();
			// SHOW STATUS returns a name column and a value column, so column 2 holds the count.
			return res.getInt(2);
		}
	}

	@Test
	public void insertsAtOnce () throws Exception
	{
		Oncier o = new Oncier(URL + "?useServerPrepStmts=true", "oncier", "oncier");
		int open = preparedOnServer();
		assertTrue(o.insertDataPoint(name, new Date(), 1.5));
		assertTrue(o.insertDataPoint(name, 2.5));
		assertEquals(List.of(1.5, 2.5), values(name));
		assertEquals(open, preparedOnServer()); // statements are closed
		o.cleanup();
	}

	@Test
	public void queuedPointIsSentByTheThread () throws Exception
	{
		Oncier o = new Oncier(URL, "oncier", "oncier", 1);
		assertTrue(o.insertDataPoint(name, Double.NaN)); // fails to send; the next point still goes
		assertTrue(o.insertDataPoint(name, 3.5));
		// The rows are not written at once, so nothing is stored yet.
		assertEquals(List.of(), values(name));
		o.cleanup();
		// This gives the background sender time to write the queued point.
		Thread.sleep(2500);
		assertEquals(List.of(3.5), values(name));
	}

	@Test
	public void demoMainWritesDemoTest () throws Exception
	{
		// demo.test is shared across runs, so the test compares row counts rather than absolute
		// contents.
		int before = values("demo.test").size();
		Oncier.main(new String[] {URL, "oncier", "oncier"});
		List<Double> after = values("demo.test");
		assertEquals(before + 1, after.size());
		assertEquals(123.456, after.get(before), 0);
	}

	@Test(expected = SQLException.class)
	public void wrongPasswordThrows () throws Exception
	{
		// The test expects the constructor itself to throw.
		new Oncier(URL, "oncier", "wrong");
	}
}
