/*
 * Sends JSON requests to the backend endpoints and turns their replies into JSONObject results.
 * Each endpoint wrapper logs the request's field names or text, hands the object to
 * postDataToServer, and parses the returned body. A missing body or a reply that is not valid JSON
 * gives null. postDataToServer performs a blocking HTTP POST with a JSON body and, on any failure,
 * stores a readable reason in the shared static serverErrorMessage, which callers can read after a
 * null result. Most logging goes through Logger with the static HistoryActivity.context, so these
 * calls rely on that field.
 */
package com.minozo.servercommunication;

import android.content.Context;
import android.util.Log;

import com.minozo.activities.HistoryActivity;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Class to contain all the API calls */
public class APICalls
{
	public static final String TAG="APICalls";
	/**
	 * Holds the reason for the most recent failed post. It starts empty and a later successful
	 * post does not reset it, so it is only meaningful right after a null result.
	 */
	public static String serverErrorMessage="";
	 
	 //URL's 
	public static final String BASE_URL="https://backend.example/";
	/**
	 * Every endpoint address is built from BASE_URL, so changing it moves all calls to another
	 * host.
	 */
	public static final String URL_LOGIN=BASE_URL+"ContractorLogin?";
	public static final String URL_CONTAINER_COMPLETED = BASE_URL + "ContainerCompleted?";
	public static final String URL_CHANGE_PASSWORD=BASE_URL+"ChangePassword?";
	public static final String URL_CHECK_SESSION_ID=BASE_URL+"CheckSessionID?";
	public static final String URL_COMPANY_LIST=BASE_URL+"CompanyListByEmail?";
	public static final String URL_UPLOAD_BARCODE=BASE_URL+"UploadBarcode?";
	public static final String URL_FORGOT_PASSWORD=BASE_URL+"ContractorForgot?";
	public static final String URL_LOG_OUT=BASE_URL+"LogoutContractor?";
	public static final String URL_GET_EVENTS=BASE_URL+"GetEvents";
	public static final String URL_GET_COMPANY_LIST=BASE_URL+"GetCompanyList";
	public static final String URL_REJECT_TASK=BASE_URL+"RejectTask";
	
	/**
	 * Posts the login object and parses the reply, logging only field names, not values. Returns
	 * null when no body arrives or the body is not JSON; the JSONException is printed rather than
	 * thrown.
	 */
	public static JSONObject login(JSONObject objectLogin)
	{
		JSONObject object=null;

		try
		{
			Log.i(TAG, "objectLogin fields = "+objectLogin.names());
			
			String responseLogin=postDataToServer(URL_LOGIN, objectLogin);
			
		
			Log.i(TAG, "responseLogin received = "+(responseLogin!=null));
			
			if(responseLogin!=null)
				object=new JSONObject(responseLogin);
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Same flow as login, but it also records the request fields, target URL and raw reply through
	 * Logger with the passed context. postDataToServer itself still logs with
	 * HistoryActivity.context.
	 */
	public static JSONObject checkSession(JSONObject objectSession,Context mContext)
	{
		JSONObject object=null;
		
		try
		{
			Log.i(TAG, "objectSession fields = "+objectSession.names());
			Logger.addRecordToLog(mContext, TAG + " ", " checkSession() : objectSession fields : " + objectSession.names());
			Logger.addRecordToLog(mContext, TAG + " ", " checkSession() :  URL_CHECK_SESSION_ID : " + URL_CHECK_SESSION_ID);
			String responseSession=postDataToServer(URL_CHECK_SESSION_ID, objectSession);
		
			Log.i(TAG, "responseSessaon = "+responseSession);
			Logger.addRecordToLog(mContext, TAG + " ", " checkSession() :  responseSession : " + responseSession);
			
			if(responseSession!=null)
			{
				object=new JSONObject(responseSession);
			}
			
		}
		catch (JSONException jsonException)
		{
			// Parse failures go to Util.Logging instead of a stack trace, and the method still
			// returns null.
			Util.Logging(true, TAG, "Exception Message: " + jsonException.getMessage());
		}
		return object;
	}
	
	/**
	 * Logs the full request text, values included, then posts and parses like login.
	 */
	public static JSONObject companyList(JSONObject objectEmailID)
	{
		JSONObject object=null;
		
		try
		{
			Log.i(TAG, "objectEmailID = "+objectEmailID.toString());
			
			String responseList=postDataToServer(URL_COMPANY_LIST, objectEmailID);
		
			Log.i(TAG, "responseList = "+responseList);
			
			if(responseList!=null)
				object=new JSONObject(responseList);
			
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Records the request field names and the raw reply through Logger with
	 * HistoryActivity.context. Returns null on no body or an unparseable reply.
	 */
	public static JSONObject uploadBarcodes(JSONObject objectBarcodes)
	{
		JSONObject object=null;
		
		try
		{
			Log.i(TAG, "objectBarcodes fields = "+objectBarcodes.names());
			Logger.addRecordToLog(HistoryActivity.context, TAG, "uploadBarcodes() : objectBarcodes fields : " + objectBarcodes.names());
			String response=postDataToServer(URL_UPLOAD_BARCODE, objectBarcodes);
		
			Log.i(TAG, "response = "+response);
			Logger.addRecordToLog(HistoryActivity.context, TAG, "uploadBarcodes() : response : " + response);
			if(response!=null)	
				object=new JSONObject(response);
			
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		
		return object;
	}
	
	/**
	 * Logs only field names, then posts and parses. Gives null on no reply or bad JSON.
	 */
	public static JSONObject changePassword(JSONObject objectPassword)
	{
		JSONObject object=null;
		
		try
		{
			Log.i(TAG, "objectPassword fields = "+objectPassword.names());
			
			String response=postDataToServer(URL_CHANGE_PASSWORD, objectPassword);
		
			Log.i(TAG, "response = "+response);
			
			if(response!=null)
				object=new JSONObject(response);
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return object;
	}
	
	/**
	 * This wrapper and the ones after it log the whole request text, then post and parse,
	 * returning null on no reply or invalid JSON.
	 */
	public static JSONObject forgotPassword(JSONObject objectEmail)
	{
		JSONObject object=null;
		
		try
		{
			Log.i(TAG, "objectEmail = "+objectEmail.toString());
			
			String response=postDataToServer(URL_FORGOT_PASSWORD, objectEmail);
		
			Log.i(TAG, "response = "+response);
			
			if(response!=null)
				object=new JSONObject(response);
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return object;
	}
	
	public static JSONObject logOut(JSONObject objectLogout)
	{
		JSONObject object=null;
		try
		{
			Log.i(TAG, "objectLogout = "+objectLogout.toString());
			
			String response=postDataToServer(URL_LOG_OUT, objectLogout);
		
			Log.i(TAG, "response = "+response);
			
			if(response!=null)
				object=new JSONObject(response);
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Targets URL_GET_EVENTS. The reply is returned as parsed, without checking any status field
	 * inside it.
	 */
	public static JSONObject getTasks(JSONObject objectTask)
	{
		JSONObject object=null;
		try
		{
			Log.i(TAG, "objectTask = "+objectTask.toString());
			
			String response=postDataToServer(URL_GET_EVENTS, objectTask);
		
			Log.i(TAG, "response = "+response);
			
			if(response!=null)
				object=new JSONObject(response);
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return object;
	}
	
	public static JSONObject rejectTask(JSONObject objectTask)
	{
		JSONObject object=null;
		try
		{
			Log.i(TAG, "objectTask = "+objectTask.toString());
			
			String response=postDataToServer(URL_REJECT_TASK, objectTask);
		
			Log.i(TAG, "response = "+response);
			
			if(response!=null)
				object=new JSONObject(response);
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Alternative sender that posts the JSON text as a URL-encoded form field named json, with a
	 * Device: Android header, instead of a JSON body. It sets no timeout and leaves
	 * serverErrorMessage untouched. Any encoding, protocol or I/O exception is printed and null is
	 * returned.
	 */
	public static String doPost(String url,JSONObject requestObject)
	{
		Log.i(TAG, "url = "+url);
		
	    HttpClient httpclient = new DefaultHttpClient();
	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	    
	    params.add(new BasicNameValuePair("json", requestObject.toString()));

	    try
	    {
	    	HttpPost httpPost = new HttpPost(URI.create(url));
	    	httpPost.addHeader("Device", "Android");
	    	httpPost.setEntity(new UrlEncodedFormEntity(params));
	    	
	    	Log.d(TAG, "RequestUrl = "+httpPost.getURI().toString());
	    	Log.d(TAG, "RequestParams = "+requestObject.toString());
	    	
	    	String acutalUrl=httpPost.getURI().toString()+"?json="+requestObject.toString();
	    	
	    	Log.d(TAG, "acutalUrl = "+acutalUrl);
	    	
	    	HttpResponse httpResponse=httpclient.execute(httpPost);
	    	
	    	// Reads the entire body as a string regardless of the HTTP status code; callers see
	    	// only the body text.
	    	String responseBody=EntityUtils.toString(httpResponse.getEntity());
	    	
	    	Log.i(TAG, "entityString : "+responseBody);
            
	    	return responseBody;
	    	
	    } 
	    catch (UnsupportedEncodingException e) 
	    {
			e.printStackTrace();
		} 
	    catch (ClientProtocolException e)
	    {
			e.printStackTrace();
		} 
	    catch (IOException e) 
	    {
			e.printStackTrace();
		}
	    return null;
	}
	
	
	/* To post an object to server. */
	
	public static  String postDataToServer(String url, JSONObject jsonObject)
	{
		String result=null;
		Log.i(TAG, "url = "+url);
		Logger.addRecordToLog(HistoryActivity.context, TAG, "postDataToServer() : url : "+ url);
		
		// The timestamp is formatted only for the log record and plays no part in the request.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Logger.addRecordToLog(HistoryActivity.context, TAG, "postDataToServer() :  Time : " + df.format(Calendar.getInstance().getTime()));
		try
		{
		    HttpClient client = new DefaultHttpClient(); 
		    // Sets only the connection timeout, 120000 ms (two minutes); no limit on reading the
		    // response is set here.
		    HttpConnectionParams.setConnectionTimeout(client.getParams(),120000); 
		    HttpPost post = new HttpPost(url);
		    
		   
		    // The JSON text becomes the raw request body, marked application/json through the
		    // entity's content type.
		    StringEntity se = new StringEntity(jsonObject.toString());
		    
		    se.setContentType(new BasicHeader("Content-Type", "application/json"));  

		    post.setEntity(se);
		 
		    HttpResponse response = client.execute(post);

		    // Reads the whole body as a string whatever the HTTP status, so result stays null only
		    // when execution throws.
		    if (response != null)
		    {
		    	result=EntityUtils.toString(response.getEntity());	
		    }
		    
		    
		} catch (Exception e){
			
			e.printStackTrace();
			// String.valueOf turns a null message into "null", so these checks cannot throw. A
			// message containing "timed out" or "refused", such as "Connect to host timed out",
			// maps to a fixed connectivity message. Any other message is stored as it is, which
			// may be null.
			if(String.valueOf(e.getMessage()).contains("timed out") || String.valueOf(e.getMessage()).contains("refused"))
			{
				serverErrorMessage = "Not able to connect with internet. Please check your internet connection.";
				Logger.addRecordToLog(HistoryActivity.context, TAG, "postDataToServer() Time out: serverErrorMessage : " + serverErrorMessage);
			}
			else
			{
				serverErrorMessage = e.getMessage();
				Logger.addRecordToLog(HistoryActivity.context, TAG, "postDataToServer() : serverErrorMessage : " + serverErrorMessage);
			}
		}

		// Null here means the request threw, and serverErrorMessage then holds the reason.
		return result;
	}
	
}
