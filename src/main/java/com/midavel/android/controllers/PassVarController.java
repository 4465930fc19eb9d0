/*
 * Holds a map from string keys to pairs of a Cordova web view and a callback string; getPassVarMap
 * hands out the map itself, so callers read and write it directly, with no copy or locking.
 */
package com.midavel.android.controllers;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;

public class PassVarController{
    private final Map<String, VarMap> mPassVarMap = new HashMap<>();

    public Map<String, VarMap> getPassVarMap(){
        return mPassVarMap;
    }

    public static class VarMap{
        private final CordovaWebView mWeb;
        private final String mCallback;

        public VarMap(CordovaWebView web, String callback){
            mWeb = web;
            mCallback = callback;
        }

        public CordovaWebView getWeb(){
            return mWeb;
        }

        public String getCallback(){
            return mCallback;
        }
    }

}
