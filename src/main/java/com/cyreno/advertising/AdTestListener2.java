package com.cyreno.advertising;

public interface AdTestListener2 {

    public void requestFailed( String errMsg, String url);
    public void requestSuccessfull( String url);

}
