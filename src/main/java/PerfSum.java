/*
 * Summarises a test log by traversal: each line containing "##End:" supplies a description and an
 * instance count, and the line after it supplies gross and net times. Results accumulate per
 * description in a Hashtable of PerfHash records. Then a header and one row per description are
 * printed, in the table's enumeration order rather than sorted. Success and failure are told apart
 * only by whether the instance count is above zero.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class PerfSum 
{
	/**
	 * Running totals for one traversal description; times are in milliseconds.
	 */
	protected static class PerfHash
	{
		int nSuccessCount = 0;
		int nFailureCount = 0;
		int nInstanceCount = 0;
		long lSuccessTime = 0;
		long lFailureTime = 0;
		long lNetSuccessTime = 0;
		long lNetFailureTime = 0;
	}

	/**
	 * Right-aligns n in six characters, e.g. 42 becomes "    42"; longer numbers are not cut,
	 * which shifts later columns.
	 */
	protected static String prepare(int n)
	{
		String sReturn = "";
		String sNum = Integer.toString(n);
		for (int i = 0; i < 6-sNum.length(); i++)
		{
			sReturn = sReturn + " ";
		}
		sReturn = sReturn + sNum;
		return sReturn;
	}

	/**
	 * Formats milliseconds as minutes:seconds.millis, ten characters wide while minutes stay below
	 * 1000, e.g. 65430 gives "  1:05.430"; rows print these back to back, so the padding is the
	 * only column separator.
	 */
	protected static String displayTime(long lTime)
	{
		long mm = lTime / 60000;
		long ss = (lTime - mm * 60000) / 1000;
		long ms = lTime%1000;
		String sReturn = "";

		if (mm < 10)
			sReturn = sReturn + "  ";
		else if (mm < 100)
			sReturn = sReturn + " ";
		sReturn = sReturn + mm + ":";
	    if (ss < 10)
			sReturn = sReturn + "0";
		sReturn = sReturn + ss + ".";
		if (ms < 10)
			sReturn = sReturn + "00";
		else if (ms < 100)
			sReturn = sReturn + "0";
		sReturn = sReturn + ms;
		
		return sReturn;
	}

	public static void main(String[] args) 
	{
		Hashtable hash = new Hashtable();

		if (args.length < 1)
		{
			System.out.println("Parameters: <WbemTest Output File>");
			System.exit(1);
		}
		String sFileName = args[0];

		File f = new File(sFileName);
		FileInputStream fis = null;
		try 
		{
			fis = new FileInputStream(f);
		}
		catch (FileNotFoundException fnfe)
		{
			System.out.println("File " + sFileName + " not found.");
			System.exit(2);
		}

		System.out.println("File: " + sFileName);
		System.out.println("Traversal                          ---------------- Gross ---------------- ----------------- Net -----------------");
		System.out.println("                 Succ  Inst  Fail     Time    PerInst   FailTime  PerFail     Time    PerInst   FailTime  PerFail ");
		BufferedReader r = new BufferedReader(new InputStreamReader(fis));

		String sLine = null;
		try 
		{
			sLine = r.readLine();
		}
		catch (IOException ioe)
		{
			System.out.println("IOException reading file " + sFileName + ".");
			ioe.printStackTrace();
			System.exit(3);
		}

		while (sLine != null)
		{
			// Check if this is an end line
			int i = sLine.indexOf("##End:");
			if (i >= 0)
			{
				// Get the traversal description from the current line
				int j = sLine.indexOf(':',i+6);
				// For "##End:Array to Pool: 12 objects" the description is "Array to Pool", and
				// the count is the text from two past that colon up to the space before "object",
				// here "12".
				String sTraversalDescrip = sLine.substring(i+6, j);
				
				// Does entry exist in hashtable?
				PerfHash ps = (PerfHash)(hash.get(sTraversalDescrip));
				if (ps == null)
				{
					ps = new PerfHash();
				}

				// Get the number of instances from the current line
				int k = sLine.indexOf("object");
				String s = sLine.substring(j+2,k-1);
				int nInstance = Integer.parseInt(s);
				
				// Get gross time from the next line
				try 
				{
					sLine = r.readLine();
				}
				catch (IOException ioe)
				{
					System.out.println("IOException reading file " + sFileName + ".");
					ioe.printStackTrace();
					System.exit(4);
				}
				// A log cut off after its end record has no time line to read.
				if (sLine == null)
					break;
				int mm;
				int ss;
				int ms;
				// Expects e.g. "Gross Time: 1:05.430": minutes sit between the label plus one
				// space and the next colon, seconds run up to the dot, and exactly three digits
				// follow it, giving 430 + 5*1000 + 1*60000 = 65430 ms; any other layout throws and
				// ends the run.
				i = sLine.indexOf("Gross Time:");
				j = sLine.indexOf(':',i+11);
				s = sLine.substring(i+12, j);
				mm = Integer.parseInt(s);
				k = sLine.indexOf('.',j+1);
				s = sLine.substring(j+1, k);
				ss = Integer.parseInt(s);
				s = sLine.substring(k+1, k+4);
				ms = Integer.parseInt(s);
				long lGross = ms + ss*1000 + mm*60000;

				// Get net time from the same line
				i = sLine.indexOf("Net Time:");
				// Same layout under "Net Time:", whose label is nine characters long.
				j = sLine.indexOf(':',i+9);
				s = sLine.substring(i+10, j);
				mm = Integer.parseInt(s);
				k = sLine.indexOf('.',j+1);
				s = sLine.substring(j+1, k);
				ss = Integer.parseInt(s);
				k = sLine.indexOf('.',j+1);
				s = sLine.substring(k+1, k+4);
				ms = Integer.parseInt(s);
				long lNet = ms + ss*1000 + mm*60000;
				
				// Update counts
				ps.nInstanceCount += nInstance;
				// A count of zero marks the traversal as failed; the instance total gains nothing
				// from it, so only successes add to that total.
				if (nInstance > 0)
				{
					ps.nSuccessCount++;
					ps.lSuccessTime += lGross;
					ps.lNetSuccessTime += lNet;
				}
				else
				{
					ps.nFailureCount++;
					ps.lFailureTime += lGross;
					ps.lNetFailureTime += lNet;
				}
				
				// Put data into hashtable
				hash.put(sTraversalDescrip, ps);
			}

			try 
			{
				sLine = r.readLine();
			}
			catch (IOException ioe)
			{
				System.out.println("IOException reading file " + sFileName + ".");
				ioe.printStackTrace();
				System.exit(4);
			}
		}

        // Now, iterate through all the entries, and print the summaries
		String sPrint;
		for (Enumeration e = hash.keys(); e.hasMoreElements() ;) 
		{
			String sDescr = (String)e.nextElement();

			PerfHash ps = (PerfHash)hash.get(sDescr);

			System.out.println(sDescr);
			sPrint = "               ";
			sPrint += prepare(ps.nSuccessCount);
			sPrint += prepare(ps.nInstanceCount);
			sPrint += prepare(ps.nFailureCount);
			
			sPrint += " ";
			sPrint += displayTime(ps.lSuccessTime);
			// Gross per-instance time divides successful time by the total instance count, not by
			// the number of successful runs; a zero divisor prints "  0:00.000" instead of
			// dividing.
			if (ps.nInstanceCount > 0)
			{				
				sPrint += displayTime(ps.lSuccessTime/ps.nInstanceCount);
			}
			else
				sPrint += displayTime(0);
			sPrint += displayTime(ps.lFailureTime);
			if (ps.nFailureCount > 0)
				sPrint += displayTime(ps.lFailureTime/ps.nFailureCount);
			else
				sPrint += displayTime(0);
			sPrint += displayTime(ps.lNetSuccessTime);
			if (ps.nInstanceCount > 0)
				sPrint += displayTime(ps.lNetSuccessTime/ps.nInstanceCount);
			else
				sPrint += displayTime(0);
			sPrint += displayTime(ps.lNetFailureTime);
			if (ps.nFailureCount > 0)
				sPrint += displayTime(ps.lNetFailureTime/ps.nFailureCount);
			else
				sPrint += displayTime(0);

			System.out.println(sPrint);
		}
		System.exit(0);
	}
}
