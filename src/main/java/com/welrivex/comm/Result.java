package com.welrivex.comm;

/**
 * Outcome of one HTTP post: the status code (or an internal code such as 505/506) and its
 * description, filled in by HttpClientComponent.
 */
public class Result
{
    private int returnCode = 0;

    private String desc = null;

    public int getReturnCode()
    {
        return returnCode;
    }

    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }
}
