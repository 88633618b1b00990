/*
 * Turns stream metadata strings into a flat string map. parseMetaData reads semicolon-separated
 * key='value' segments and stores recognised keys; it derives an eventId from an HTTP StreamUrl,
 * or a time from a query-style one. parseChromecastMetaData reads a JSON payload, takes the last
 * entry of its metadata-list and pulls a url value from its comma-separated text. Both swallow
 * parse failures: the first returns what it gathered so far, and the second returns null.
 */
package com.bratebex.listen.utils;

import android.util.Log;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaData {

    public static HashMap<String, String> parseMetaData(String meta)
    {
        HashMap<String, String> metaData = new HashMap<>();

        if (meta != null) {
            try {
                // Splitting on ';' means a value that itself contains a semicolon is cut at that
                // point, and the remainder is read as a new segment.
                String splitMetaData[] = meta.split(";");

                // Keys are matched by prefix on each segment in order. A later segment with the
                // same key overwrites the earlier value.
                for (int i = 0; i < splitMetaData.length; i ++) {
                    if (splitMetaData[i].startsWith("StreamTitle='")) {

                        // The value lies between the first and last apostrophe, so inner
                        // apostrophes survive. A segment with only its opening quote makes the
                        // substring below throw, which ends parsing with the entries found so far.
                        int start = splitMetaData[i].indexOf('\'', 0);
                        int end = splitMetaData[i].lastIndexOf('\'', splitMetaData[i].length() - 1);
                        String streamTitle = splitMetaData[i].substring(start + 1, end);

                        metaData.put("streamTitle", streamTitle);

                    } else if (splitMetaData[i].startsWith("StreamUrl='")) {

                        int start = splitMetaData[i].indexOf('\'', 0);
                        int end = splitMetaData[i].lastIndexOf('\'', splitMetaData[i].length() - 1);
                        String streamUrl = splitMetaData[i].substring(start + 1, end);

                        // An HTTP-like URL keeps its full text plus its last path segment as
                        // eventId; for a path ending in /events/42 the eventId is "42". If the
                        // path has no segment, the inner catch leaves eventId out while streamUrl
                        // stays.
                        if (streamUrl.startsWith("http")) {

                            metaData.put("streamUrl", streamUrl);

                            try {
                                URI uri = new URI(streamUrl);
                                String path = uri.getPath();
                                String[] splitPath = path.split("/");
                                String eventId = splitPath[splitPath.length - 1];
                                metaData.put("eventId", eventId);
                            } catch (Exception e) {
                                // NOP
                            }

                        } else {

                            // Otherwise the value is read as &-separated pairs and only Time= is
                            // kept; for Time=125&Foo=1 the time is "125".
                            String splitUrl[] = streamUrl.split("&");

                            for (int j = 0; j < splitUrl.length; j++) {
                                if (splitUrl[j].startsWith("Time=")) {
                                    String time = new String(splitUrl[j]);
                                    time = time.substring(time.indexOf('=', 0) + 1);
                                    metaData.put("time", time);
                                }
                            }
                        }

                    } else if (splitMetaData[i].startsWith("durationMilliseconds='")) {

                        int start = splitMetaData[i].indexOf('\'', 0);
                        int end = splitMetaData[i].lastIndexOf('\'', splitMetaData[i].length() - 1);
                        String durationMilliseconds = splitMetaData[i].substring(start + 1, end);

                        metaData.put("durationMilliseconds", durationMilliseconds);

                    } else if (splitMetaData[i].startsWith("insertionType='")) {

                        int start = splitMetaData[i].indexOf('\'', 0);
                        int end = splitMetaData[i].lastIndexOf('\'', splitMetaData[i].length() - 1);
                        String insertionType = splitMetaData[i].substring(start + 1, end);

                        metaData.put("insertionType", insertionType);

                    }
                    else if (splitMetaData[i].startsWith("metadata='")) {

                        // A metadata segment mentioning oblenoContext is stored under that key.
                        // Any other metadata segment becomes bonusSongMetadata.
                        if (splitMetaData[i].contains("oblenoContext")) {
                            int start = splitMetaData[i].indexOf('\'', 0);
                            int end = splitMetaData[i].lastIndexOf('\'', splitMetaData[i].length() - 1);
                            String oblenoContext = splitMetaData[i].substring(start + 1, end);
                            Log.d("IMD", "oblenoContext: " + oblenoContext);

                            metaData.put("oblenoContext", oblenoContext);
                        }
                        else {
                            int start = splitMetaData[i].indexOf('\'', 0);
                            int end = splitMetaData[i].lastIndexOf('\'', splitMetaData[i].length() - 1);
                            String bonusSongMetadata = splitMetaData[i].substring(start + 1, end);

                            metaData.put("bonusSongMetadata", bonusSongMetadata);
                        }
                    }
                    else if (splitMetaData[i].startsWith("oblenoContext='")) {

                        int start = splitMetaData[i].indexOf('\'', 0);
                        int end = splitMetaData[i].lastIndexOf('\'', splitMetaData[i].length() - 1);
                        String oblenoContext = splitMetaData[i].substring(start + 1, end);

                        metaData.put("oblenoContext", oblenoContext);
                    }
                    else if (splitMetaData[i].startsWith("bonusSongMetadata='")) {

                        int start = splitMetaData[i].indexOf('\'', 0);
                        int end = splitMetaData[i].lastIndexOf('\'', splitMetaData[i].length() - 1);
                        String bonusSongMetadata = splitMetaData[i].substring(start + 1, end);

                        metaData.put("bonusSongMetadata", bonusSongMetadata);
                    }
                    else if (splitMetaData[i].startsWith("adId='")) {

                        int start = splitMetaData[i].indexOf('\'', 0);
                        int end = splitMetaData[i].lastIndexOf('\'', splitMetaData[i].length() - 1);
                        String adId = splitMetaData[i].substring(start + 1, end);

                        metaData.put("adId", adId);
                    }
                }

            } catch (Exception e) {
                // NOP
            }
        }

        // Null input, or a failure on the first segment, yields an empty map, never null.
        return metaData;
    }

    public static HashMap<String, String> parseChromecastMetaData(String meta) {
        if (meta != null) {
            try {
                JSONObject jObject = new JSONObject(meta);
                JSONArray metaDataList =  jObject.getJSONArray("metadata-list");
                // Only the last list entry is read. An empty list makes the index -1, which throws
                // and leads to a null result.
                JSONObject metaData = metaDataList.getJSONObject(metaDataList.length() - 1);
                String mostRecentMetadata = metaData.getString("metadata");

                String splitMetaData[] = mostRecentMetadata.split(",");

                HashMap<String, String> metaDataDict = new HashMap<>();

                for (int i = 0; i < splitMetaData.length; i++) {
                    // A segment starting with url gives the text between its first and last double
                    // quote; for url="abc" the streamUrl is abc.
                    if (splitMetaData[i].startsWith("url")) {

                        int start = splitMetaData[i].indexOf('"', 0);
                        int end = splitMetaData[i].lastIndexOf('"', splitMetaData[i].length() - 1);
                        String streamUrl = splitMetaData[i].substring(start + 1, end);

                        metaDataDict.put("streamUrl", streamUrl);
                    }
                }

                // Returns an empty map when no segment starts with url.
                return metaDataDict;

            }
            catch (Exception e) {
                Log.e("IMD", "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Null input and any JSON or index error both end here with null.
        return null;
    }

}
