/*
 * Records numeric values into named series in a MySQL database over one JDBC connection opened in
 * the constructor. Each value becomes a DataPoint handed to an inner queue. With no send interval
 * the queue sends it at once; with a positive interval in seconds it stores the point for a
 * background thread that wakes each interval and drains the queue. Sending looks up the series id
 * by name, creates the series row when it is absent, then inserts one row into series_data.
 * cleanup only sets a flag that the thread checks after it drains, so a batching thread stops
 * after its next wake-up.
 */
package com.welvirio.oncier;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class Oncier
{
	private Connection databaseConnection;
	private OutgoingDataPointQueue queue;

	public Oncier (String databaseURL, String user, String password) throws Exception
	{
		this(databaseURL,user,password,0);
	}
	/**
	 * sendInterval is in seconds; 0 or a negative value makes each point be written during
	 * insertDataPoint on the caller's thread.
	 */
	public Oncier (String databaseURL, String user, String password, int sendInterval) throws Exception
	{
		String driverName = "com.mysql.jdbc.Driver";
		// Loading the driver class by name lets DriverManager find it; any load failure is
		// replaced by a generic exception.
		try { Class.forName(driverName); }
		catch (Exception ex) { throw new Exception("Failed to load the database driver."); }

		databaseConnection = DriverManager.getConnection(databaseURL, user, password);
		queue = new OutgoingDataPointQueue(sendInterval);
		Thread queueThread = new Thread(queue);
		queueThread.start();
	}

	public void cleanup()
	{
		queue.kill();
	}

	// insert a data point into the named series; the database stores it with the current time
	public boolean insertDataPoint(String seriesName, Date timestamp, double value) throws Exception
	{
		DataPoint dp = new DataPoint(seriesName,timestamp,value);
		// When batching, true only means the point was queued; later send errors are just printed
		// by the worker.
		return queue.push(dp);
	}
	
	// insert a data point with the current timestamp
	public boolean insertDataPoint(String seriesName, double value) throws Exception
	{
		return insertDataPoint(seriesName,null,value);
	}
	
	// DEMO
	public static void main (String[] args)
	{
		String databaseURL = "jdbc:mysql://db.example/EquityProp";
		String user = "dbuser", password = "<password>";
		if (args.length > 0) { databaseURL = args[0]; user = args[1]; password = args[2]; } // URL USER PASSWORD
		try
		{
			Oncier oncier = new Oncier(databaseURL,user,password);
			oncier.insertDataPoint("demo.test", 123.456);
			oncier.cleanup();
		}
		catch (Exception ex)
		{
			System.err.println("ERROR: "+ex);
		}
	}


	class OutgoingDataPointQueue implements Runnable
	{
		private int wakeupInterval;
		private volatile Queue<DataPoint> queue;
		private volatile boolean dieDieDie=false;

		public OutgoingDataPointQueue(int wakeupInterval)
		{
			this.wakeupInterval = wakeupInterval; // 0=send immediately 
			queue = new LinkedList<DataPoint>();
			dieDieDie=false;
		}

		public void run ()
		{
			// Without an interval, push never queues anything, so the thread ends at once.
			if (wakeupInterval <=0) return;

			while (!dieDieDie)
			{
				// An interval of 5 gives a 5000 ms sleep; an interrupt is swallowed and simply
				// starts the drain early.
				try { Thread.sleep(1000*wakeupInterval); } 
				catch (Exception ex) {}

				DataPoint dp;
				// Drains until poll returns null; pop and push share the object's lock, so the
				// list is never changed by both threads at once.
				while ((dp = pop()) != null)
				{
					try { dp.send(); }
					catch (Exception ex) { System.err.println("ERROR: "+ex); } // go on with the next point
				}
			}
		}

		private synchronized DataPoint pop ()
		{
			return queue.poll();
		}
		public synchronized boolean push (DataPoint dp) throws Exception
		{
			if (wakeupInterval > 0)
			{
				queue.offer(dp);
				return true;
			}
			return dp.send();
		}

		public void kill ()
		{
			dieDieDie=true;
		}
	}

	class DataPoint
	{
		String seriesName;
		Date timestamp;
		double value;

		public DataPoint (String seriesName, Date timestamp, double value)
		{
			this.seriesName = seriesName;
			this.timestamp = timestamp;
			this.value = value;
		}

		public boolean send () throws Exception
		{
			if (databaseConnection.isClosed()) throw new Exception("The connection to the Oncier database is closed.");

			Statement stmt = databaseConnection.createStatement();
			// seriesID stays -1 when no row matches, which triggers creation of the series below.
			PreparedStatement lookup = databaseConnection.prepareStatement("SELECT series_id FROM series WHERE name = ?");
			lookup.setString(1, seriesName);
			ResultSet res = lookup.executeQuery();
			int seriesID = -1;
			if (res.next()) seriesID = res.getInt("series_id");
			res.close();
			lookup.close();
			
			if (seriesID< 0)
			{
				// RETURN_GENERATED_KEYS is needed to read back the id the database assigns to the
				// new row.
				PreparedStatement insertSeries = databaseConnection.prepareStatement("INSERT INTO series (name) VALUES (?)",Statement.RETURN_GENERATED_KEYS);
				insertSeries.setString(1, seriesName);
				int success = insertSeries.executeUpdate();
				if (success != 1) throw new Exception("Failed to create new series "+seriesName+" in the Oncier database.");
				
				ResultSet key = insertSeries.getGeneratedKeys();
				if (key.next()) seriesID = key.getInt(1);
				key.close();
				insertSeries.close();
				
				if (seriesID< 0) throw new Exception("Failed to create new series "+seriesName+" in the Oncier database.");
			}

			// The value is turned into SQL text by string concatenation, so 123.456 becomes the
			// literal 123.456 in the statement.
			int success = stmt.executeUpdate("INSERT INTO series_data (series_id,timestamp,value) VALUES ("+seriesID+",CURRENT_TIMESTAMP,"+value+")");
			stmt.close();
			if (success != 1) throw new Exception("Failed to add a data point to series "+seriesName+" in the Oncier database.");
			
			return true; // success
		}
	}
}
