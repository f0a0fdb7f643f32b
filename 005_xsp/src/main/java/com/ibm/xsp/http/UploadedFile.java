/*
 * Carries the result of one upload form parameter as parallel arrays of client file names,
 * server-side files, content types and lengths. The singular getters return the first element, or
 * null (0 for length) when the array is null or empty. The plural getters return the stored arrays
 * themselves.
 */
package com.ibm.xsp.http;

import java.io.File;
import java.io.Serializable;

public class UploadedFile implements IUploadedFile, Serializable{

    private String cgiParameterName;
    private String[] clientFileNames;
    private File[] serverFiles;
    private String[] contentType;
    private long[] contentLengths;

    /**
     * The arrays are kept by reference, as passed in.
     */
    public UploadedFile(String cgiParameterName, String[] clientFileNames, File[] serverFiles, String[] contentTypes, long[] contentLengths) {
        this.cgiParameterName = cgiParameterName;
        this.clientFileNames = clientFileNames;
        this.serverFiles = serverFiles;
        this.contentType = contentTypes;
        this.contentLengths = contentLengths;
    }

    public String getContentType(){
        return ((contentType != null) && (contentType.length != 0))?contentType[0]:null;
    }
    public String[] getContentTypes(){
        return contentType;
    }
    public long[] getContentLengths(){
        return contentLengths;
    }    
    public long getContentLength(){
        // Returns 0 when no lengths are present, which cannot be told apart from an empty first
        // file.
        return ((contentLengths != null) && (contentLengths.length != 0))?contentLengths[0]:0;
    }    
    public String getCGIParameterName(){
        return cgiParameterName;
    }
    
    public String getClientFileName(){
        return ((clientFileNames != null) && (clientFileNames.length != 0))?clientFileNames[0]:null;
    }
    public String[] getClientFileNames(){
        return clientFileNames;
    }
    
    public String getServerFileName(){
        // Uses the first file's absolute path.
        return ((serverFiles != null) && (serverFiles.length != 0))?serverFiles[0].getAbsolutePath():null;
    }
    public String[] getServerFileNames(){
        // Builds a new array of absolute paths on each call and returns null, not an empty array,
        // when there are no files.
        if((serverFiles != null) && (serverFiles.length != 0)){
            String[] filenames = new String[serverFiles.length];
            for(int i = 0; i<serverFiles.length; i++){
                filenames[i] = serverFiles[i].getAbsolutePath();
            }
            return filenames;
        }else{
            return null;
        }
    }
    public File getServerFile(){
        return ((serverFiles != null) && (serverFiles.length != 0))?serverFiles[0]:null;
    }
    public File[] getServerFiles(){
        return serverFiles;
    }
}
