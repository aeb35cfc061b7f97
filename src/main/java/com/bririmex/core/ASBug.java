/*
 * Crash handler that posts a report of an uncaught exception to a web server, then passes the
 * crash to the handler installed before it. Each report field is read in its own try, so a failing
 * step leaves a placeholder such as "ERR" and the report still goes out. A paid copy sends no
 * report.
 */
package com.bririmex.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ASBug implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;
	private Activity m_app = null;
	private ASCore m_core = null;
	
	public ASBug(Activity app, ASCore core) {
		m_app = app;
		m_core = core;
		// Captures the handler installed before this one, so crashes go on to it. A reporter of an
		// earlier start is passed over, so that a crash is reported once.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		if (defaultUEH instanceof ASBug)
			defaultUEH = ((ASBug) defaultUEH).defaultUEH;
	}
	
	public void uncaughtException(Thread t, Throwable e) {
		try {
			// For a paid copy the crash goes straight to the earlier handler; an exception from
			// this check is ignored and the report goes ahead.
			if (m_core.isPayed()) {
				defaultUEH.uncaughtException(t, e);
				return;
			}
		}
		catch (Exception e2)
		{
			
		}
		
		// Stays "NO" when the system code matches no case below; the SDK level is still appended,
		// e.g. ANDROID on SDK 19 gives "A-19", an unknown code "NO-19", and any exception "ERR".
		String system = "NO";
		String thread = "ERR";
		try {
			thread = t.getName();
		}
		catch(Exception e2)
		{
			
		}
		
		  final Writer result = new StringWriter();
		  String stacktrace;

		  try {
		  final PrintWriter printWriter = new PrintWriter(result);
		  e.printStackTrace(printWriter);
		  stacktrace = result.toString();
		  printWriter.close();

		  } catch (Exception e2) {

		  stacktrace = "error while getting stacktrace";

		  }	
		
		String message = "error while getting message";
		try {
			message = e.getMessage();
		}
		catch(Exception e2)
		{
			
		}
		
		String version = "ERR";
		try
		{
			PackageInfo pInfo = m_app.getPackageManager().getPackageInfo(m_app.getPackageName(), 0);
			// The numeric version code, not the version name.
			version = String.valueOf(pInfo.versionCode);		
		}
		catch(Exception e2)
		{	
		}

		String app = "ERR";
		try
		{
			PackageInfo pInfo = m_app.getPackageManager().getPackageInfo(m_app.getPackageName(), 0);
			app = pInfo.packageName;
		
		}
		catch(Exception e2)
		{
			
		}
		
		try
		{
			switch(m_core.system())
			{
				case ASCore.ANDROID:
					system = "A";
					break;
				case ASCore.AMAZON:
					system = "AMZ";
					break;
				case ASCore.BLACK_BERRY:
					system = "BB";
					break;
			}
			system += "-" + String.valueOf(Build.VERSION.SDK_INT);
		}
		catch(Exception e2)
		{
			system = "ERR";
		}
		
	    final HttpClient httpclient = new DefaultHttpClient();
	    final HttpPost httppost = new HttpPost("http://crashreports.example/CrashReport.php");
	    
	    try {
	        // The capacity of 2 only sizes the start; the list grows to hold the six fields, which
	        // are sent URL-encoded as a form.
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("SYSTEM", system));
	        nameValuePairs.add(new BasicNameValuePair("MESSAGE", message));
	        nameValuePairs.add(new BasicNameValuePair("STACK", stacktrace));
	        nameValuePairs.add(new BasicNameValuePair("VERSION", version));
	        nameValuePairs.add(new BasicNameValuePair("APP", app));
	        nameValuePairs.add(new BasicNameValuePair("THREAD", thread));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        // The post runs on its own thread, as the main thread may not use the network, and
	        // the crashing thread waits for the reply or an error.
	        FutureTask<String> post = new FutureTask<String>(new Callable<String>() {
	        	public String call() throws Exception {
	        		return httpclient.execute(httppost, responseHandler);
	        	}
	        });
	        new Thread(post).start();
	        // Blocks until the reply arrives or the request fails; a failure is rethrown here as
	        // an ExecutionException and lands in the catch below.
	        post.get();

	        Log.v("AS Bug",stacktrace);
	        Log.v("AS Bug", "bug reported (" + message + ")");
	        
	    } catch (Exception e2) {
	        Log.e("AS Bug", "error while sending report ");
	    } finally {
	        // Releases the client's connections whether or not the post worked.
	        httpclient.getConnectionManager().shutdown();
	    }
	    
	    // The crash then goes on to the handler installed before, which ends the process.
	    if (defaultUEH != null)
	        defaultUEH.uncaughtException(t, e);
	}
}
