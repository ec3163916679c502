/*
 * Carries a command string and an arbitrary parameter object from an event source to listeners
 * that implement the nested OnActionListener. ActionEventSource builds one event per fire, with
 * itself as the source.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import java.util.EventObject;

public class ActionEvent extends EventObject
{
    private static final long serialVersionUID = 8443062802208826053L;
    
    private Object mParams = null;
    private String mCommand = null;
    
    public interface OnActionListener
    {
        void actionPerformed(ActionEvent e);
    };

    public ActionEvent(Object source, String command, Object params)
    {
        super(source);
        mCommand = command;
        mParams = params;
    }
    
    public String getActionCommand()
    {
        return mCommand;
    }
    
    public Object getParams()
    {
        return mParams;
    }
}
