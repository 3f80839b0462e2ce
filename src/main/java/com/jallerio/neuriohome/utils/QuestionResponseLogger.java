/*
 * Records the user's YES, NO or CLOSE answers to questions about appliance events. The records are
 * stored with Java serialization in an app-private file, so an answered question can be recognised
 * later. The first call to instance with a non-null context creates the single logger, which loads
 * the file into a static list. Each log call appends to that list and rewrites the whole file. The
 * two has-methods scan the list for a record with the same appliance id, event start and average
 * power and the wanted answer.
 */
package com.jallerio.neuriohome.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class for managing logging of the user's responses to questions regarding an appliance
 * being turned on, etc.
 */
public class QuestionResponseLogger {

    private static final String TAG = QuestionResponseLogger.class.getCanonicalName();
    
    public enum ResponseCode {YES, NO, CLOSE};
    private static final String RESPONSELOG_FILE = "questionresponse.log";
    
    private Context context;
    
    public static class QuestionResponse implements Serializable {
    	
		/**
		 * The stored file holds serialized records, and a mismatched UID makes reading them fail,
		 * which leaves the log empty.
		 */
		private static final long serialVersionUID = 4646641688014454273L;
    	
    	public ApplianceEvent event;
    	public Appliance appliance;
    	public ResponseCode response;
    	
    	public QuestionResponse(ApplianceEvent event, Appliance appliance, ResponseCode response) {
    		this.event = event;
    		this.appliance = appliance;
    		this.response = response;
    	}
    	
    	/**
    	 * Gson output is used only for the debug line written when an entry is added.
    	 */
    	public String toString() {
    		return new Gson().toJson(this);
    	}
    }
    
    // log of all responses to questions
    static QuestionResponseLogger self;
    private static ArrayList<QuestionResponse> responseLog = new ArrayList<QuestionResponse>();
    
    /**
     * Later calls ignore their context and keep the first one. If no logger exists yet and the
     * context is null, this returns null.
     */
    public static QuestionResponseLogger instance(Context context) {
    	if(context != null && self == null) {
    		self = new QuestionResponseLogger(context);
    	}
    	return self;
    }
    
    private QuestionResponseLogger(Context context) {
    	this.context = context;
    	loadLog();
    }

    private void saveLog() {
    	try {
    		// MODE_PRIVATE replaces the existing file, so the whole list is written each time.
    		FileOutputStream fos = context.openFileOutput(RESPONSELOG_FILE, Context.MODE_PRIVATE);
    		ObjectOutputStream oos = new ObjectOutputStream(fos);
	        oos.writeObject(responseLog);
	        oos.close();
	        Log.i(TAG, "Saved responselog file (size: " + Integer.toString(responseLog.size()) + ")");
    	} catch (FileNotFoundException fnfe) {
    		Log.e(TAG, "Failing to save responselog to file: FileNotFoundException. Message:", fnfe);
    	} catch (IOException ie) {
    		Log.e(TAG, "Failing to save responselog to file: IOException. Message:", ie);
    	} catch (Exception e) {
    		Log.e(TAG, "Failing to save responselog to file", e);
    	}
    }
    
    @SuppressWarnings("unchecked")
	private void loadLog() {
    	try (FileInputStream fis = context.openFileInput(RESPONSELOG_FILE);
    		 ObjectInputStream ois = new ObjectInputStream(fis)) {
	        // If reading fails, responseLog keeps its earlier contents, which is an empty list on
	        // first load.
	        responseLog = (ArrayList<QuestionResponse>) ois.readObject();
	        Log.i(TAG, "Loaded responselog file (size: " + Integer.toString(responseLog.size()) + "): " + responseLog.size() + " entries available");
    	} catch (FileNotFoundException fnfe) {
    		Log.e(TAG, "Problem loading responselog file: FileNotFoundException", fnfe);
    	} catch (IOException ie) {
    		Log.e(TAG, "Problem loading responselog file: IOException", ie);
    	} catch (ClassNotFoundException cnfe) {
    		Log.e(TAG, "Problem loading responselog file: ClassNotFoundException", cnfe);
    	} catch (Exception e) {
    		Log.e(TAG, "Problem loading responselog file", e);
    	} finally {
    		// readObject can return null, and this keeps the list non-null for the later add and
    		// scan calls.
    		if(responseLog == null) {
    			responseLog = new ArrayList<QuestionResponse>();
				Log.i(TAG, "Failed to load responselog file. New one started.");
    		}
    	}
    }
    
    /*
     * Add an appliance event with the response code to the log so that the question doesn't appear again
     */
    public void log(ApplianceEvent event, Appliance appliance, ResponseCode response) {
    	QuestionResponse qResponse = new QuestionResponse(event, appliance, response);
    	Log.d(TAG, "adding to responselog : " + qResponse.toString());
    	responseLog.add(qResponse);
    	// Saving right after adding keeps the file in step with the list; a failed save is only
    	// logged and the entry stays in memory.
    	saveLog();
    }
    
    /*
     * Resets the data in the logger and deletes the log file
     */
    public void resetLog() {
    	responseLog.clear();
    	// Deleting the file as well as clearing the list means the cleared state also holds after
    	// the log is loaded again.
    	context.deleteFile(RESPONSELOG_FILE);
    }
    
    /*
     * Check if the given appliance event has been dismissed previously (same start and average power)
     */
    public Boolean hasDismissedEvent(ApplianceEvent e, Appliance a) {
    	for(QuestionResponse response : responseLog) {
    		// averagePower is compared with ==, so a match needs exactly the same value; matching
    		// uses the appliance id, not the object.
    		if(response.response == ResponseCode.CLOSE && response.appliance.id.equals(a.id) &&
    			response.event.start.equals(e.start) && response.event.averagePower == e.averagePower) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /*
     * Check if the given appliance event has been disconfirmed previously 
     */
    public Boolean hasDisconfirmedEvent(ApplianceEvent e, Appliance a) {
    	for(QuestionResponse response : responseLog) {
    		// Same match as hasDismissedEvent, but for NO answers; a CLOSE or YES record for the
    		// same event does not count.
    		if(response.response == ResponseCode.NO && response.appliance.id.equals(a.id) &&
    			response.event.start.equals(e.start) && response.event.averagePower == e.averagePower) {
    			return true;
    		}
    	}
    	return false;
    }
}
