package com.cj.auth;

// The user name and password read from an Authorization header.
public class UserBean {

    private String userName = null;
    public void setUserName( String value ){ userName = value; }
    public String getUserName(){ return userName; }

    private String password = null;
    public void setPassword( String value ){ password = value; }
    public String getPassword(){ return password; }

}
