/*
 * Keeps two timestamps per index job, last update and last delete, as small documents in the job's
 * index. Each is stored under id "updated" or "deleted" in a type named by the job's index type
 * plus "_timings", with one dateTime field. Setters overwrite that document, and getters read it
 * back and parse it, returning null when nothing is stored.
 */
package com.lorretra.river.sessions.tools;

import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.actions.IndexTools;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.joda.time.DateTime;
import org.elasticsearch.common.joda.time.format.DateTimeFormatter;
import org.elasticsearch.common.joda.time.format.ISODateTimeFormat;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Saves and loads the update timings in ES
 */
public class UpdateTimeHelper {

  public static final String UPDATED_ID = "updated";
  public static final String DELETED_ID = "deleted";

  public static final String TIMINGS_SUFFIX = "_timings";
  public static final String DATE_TIME_FIELD = "dateTime";
  
  public static Date getUpdateTime(Client client, IndexJob indexJob) {
    return getTime(client, indexJob, UPDATED_ID);
  }
  
  public static Date getDeleteTime(Client client, IndexJob indexJob) {
    return getTime(client, indexJob, DELETED_ID);
  }

  /**
   * Returns null in three cases: the index does not exist, the document is absent, or the document
   * lacks the dateTime field. For index type "doc" the lookup uses type "doc_timings".
   */
  private static Date getTime(Client client, IndexJob indexJob, String id) {

    String indexName = indexJob.indexKey.indexName;
    String updateTimeIndexType = indexJob.indexKey.indexType + TIMINGS_SUFFIX;
    
    // Checked first so that a missing index yields null instead of sending a get request to it.
    boolean hasIndex = IndexTools.hasIndex(client, indexName);
    if (!hasIndex) {
      return null;
    }
    
    GetResponse response = client.prepareGet(
        indexName, 
        updateTimeIndexType, 
        id).execute().actionGet();
    
    if (response.isExists()) {
      
      Map<String, Object> source = response.getSource();
      if (source.containsKey(DATE_TIME_FIELD)) {
        // The stored value is cast to String and parsed with an ISO parser whose time part is
        // optional, so a value holding only a date also parses.
        String dateTimeStr = (String) source.get(DATE_TIME_FIELD);
        DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateOptionalTimeParser();
        DateTime dateTime = dateTimeFormatter.parseDateTime(dateTimeStr);
        
        return dateTime.toDate();
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
    
  }
  

  public static void setUpdateTime(Date date, Client client, IndexJob indexJob) throws IOException {
    setTime(date, client, indexJob, UPDATED_ID);
  }
  
  public static void setDeleteTime(Date date, Client client, IndexJob indexJob) throws IOException {
    setTime(date, client, indexJob, DELETED_ID);
  }
  
  /**
   * Indexes the document under the fixed id, replacing any earlier timing for the same job and
   * kind; unlike getTime, it does not check first that the index exists.
   */
  private static void setTime(Date date, Client client, IndexJob indexJob, String id) throws IOException {

    String indexName = indexJob.indexKey.indexName;
    String updateTimeIndexType = indexJob.indexKey.indexType + TIMINGS_SUFFIX;
    
    client.prepareIndex(indexName, updateTimeIndexType, id)
    .setSource(getContentBuilder(date))
    .execute().actionGet();
  }
  
  /**
   * Builds an object whose single field, dateTime, holds the date as serialized by
   * XContentBuilder; getTime reads this field back.
   */
  private static XContentBuilder getContentBuilder(Date date) throws IOException {
    
    XContentBuilder builder = XContentFactory.jsonBuilder();
    builder.startObject();
    builder.field(DATE_TIME_FIELD);
    builder.value(date);
    builder.endObject();
    
    return builder;
    
  }
  
}
