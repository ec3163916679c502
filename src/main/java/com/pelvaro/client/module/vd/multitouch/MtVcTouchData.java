package com.pelvaro.client.module.vd.multitouch;

import android.view.MotionEvent;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * This class handles the multitouch raw data that needs to be sent over the network. Each instance is one element
 * of a chain of touch data elements, one per pointer.
 */
public final class  MtVcTouchData
{
    /**
     * The 14 bytes are five 2-byte fields, one 4-byte time field and 2 bytes of padding, matching
     * what serialize writes.
     */
    private static final int DATA_SIZE = 14;    // Size is calculated as sizeof(int2) + sizeof(int2) + sizeof(int4) + sizeof(int2) + sizeof(int2) + sizeof(pad2)

    /**
     * Sentinel compared by identity; send ignores it, and toString prints it as NULL.
     */
    public final static MtVcTouchData NullMtVcTouchData = new MtVcTouchData(0,0,0,0,0,null);
    
    private final int x;
    private final int y;
    private final int Time;
    private final int ID;
    private final int TouchState;
    
    private final int m_noOfElements;
    private final MtVcTouchData m_nextElement; 
    
    // Constructor:
    private MtVcTouchData(final int xCorrdinate, final int yCoordinate, final int touchTime,
                          final int touchId, final int touchState, MtVcTouchData nextElement)
    {
        x = xCorrdinate;
        y = yCoordinate;
        Time  = touchTime;
        ID  = touchId;
        TouchState = touchState;

        m_nextElement = nextElement; 
        // The count goes through the whole chain; for three pointers the head holds 3, the next 2
        // and the last 1.
        m_noOfElements = (m_nextElement != null) ? (1+m_nextElement.m_noOfElements) : 1;
    }

    
    public static MtVcTouchData convertAndroidEventToTouchData( final MotionEvent androidMEvent, final ViewportInfo viewportInfo)
    {
        // ACTION_DOWN will be sent if a new pointer's index is 0 (first active pointer).
        // ACTION_UP will be sent if a pointer id is the last of the active pointers that are down
        // If there are multiple pointers down but the pointer that was released is NOT the last then 
        // we will use the ACTION_POINTER_UP that has a specific action index set
        // ACTION_POINTER_DOWN will be used when a new pointer is down that has an id bigger than 0.

        int masked_action = androidMEvent.getActionMasked();
        // Any masked action that no case handles falls back to TOUCH_DOWN for every pointer.
        int touch_state = MtVcConstants.TOUCH_DOWN;
        switch(masked_action)
        {
        case MotionEvent.ACTION_DOWN:  //pointer-id == 0
            touch_state = MtVcConstants.TOUCH_DOWN;
            break;

        case MotionEvent.ACTION_UP :   //pointer-id == android last active pointer-id
            touch_state = MtVcConstants.TOUCH_UP;
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            touch_state = MtVcConstants.TOUCH_UPDATE;
            break;

        case MotionEvent.ACTION_MOVE:  //just send the pointer data as part of rw touch data move event
            touch_state = MtVcConstants.TOUCH_UPDATE;
            break;

        // A cancel is reported as a release, so the server does not keep contacts pressed.
        case MotionEvent.ACTION_CANCEL:
            touch_state = MtVcConstants.TOUCH_UP;
            break;

        }
        
        int pointer_count = androidMEvent.getPointerCount();
        int actionIndex = androidMEvent.getActionIndex();

        MtVcTouchData list = null;
        // Each new element is put in front of the chain, so the wire order reverses the pointer
        // index order.
        for ( int i = 0; i < pointer_count; i++)
        {
            int pointer_state = touch_state; // we start from the overall state as determined from the android event action
            // Then we only handle cases where we know better
            if (masked_action == MotionEvent.ACTION_POINTER_DOWN && i == actionIndex)
            {
                pointer_state = MtVcConstants.TOUCH_DOWN;
            }
            else if (masked_action == MotionEvent.ACTION_POINTER_UP && i == actionIndex)
            {
                pointer_state = MtVcConstants.TOUCH_UP;
            }
                
            // Create the chained touch data elements
            list = new MtVcTouchData(viewportInfo.convertDisplayPointToViewport(androidMEvent.getX(i), ViewportInfo.Axis.HORIZONTAL), 
                                     viewportInfo.convertDisplayPointToViewport(androidMEvent.getY(i), ViewportInfo.Axis.VERTICAL),
                                     0, // time is 0 to indicate it's not implemented
                                     androidMEvent.getPointerId(i),
                                     pointer_state,
                                     list); 
        }
        
        // An event with no pointers gives the sentinel, so callers never get null.
        return list == null ? NullMtVcTouchData : list;
    }
   
    public static void send( final VirtualStream vStream, final MtVcTouchData touchData)
    {
        if (vStream == null) {
            return; // can't send anywhere, just return
        }
        
        if(touchData == NullMtVcTouchData) {
            return; // there is no data to send, just return
        }
        
        // First create the Host Command header
        final int commandId = MtVcConstants.CMD_RAW_TOUCH_INPUT;
        // One 4-byte command header, one 4-byte array header, and 22 bytes for each element; two
        // pointers give 4+4+2*22 = 52.
        final int hdrSize = MtVdCommandHeader.HEADER_SIZE + MtVcElementArrayHeader.HEADER_SIZE + touchData.m_noOfElements * (MtVcElementHeader.HEADER_SIZE + MtVcTouchData.DATA_SIZE);
        
        final byte[] data = new byte[hdrSize];
        
        // The command header's byte count covers the whole buffer, headers included.
        int offset = MtVdCommandHeader.serialize(data, 0, hdrSize, commandId);
        offset = MtVcElementArrayHeader.serialize(data, offset, touchData.m_noOfElements);
        
        // Serialize the touch data, including the chained elements
        touchData.serialize(data, offset);
        
        // One write sends the whole event, so the server gets all the pointers in one command.
        vStream.writeBytes(data, 0, hdrSize);
    }
    
    
    /**
     * Recursive: every element writes 22 bytes and then serializes the next one. A very long chain
     * grows the stack to match.
     */
    private int serialize(final byte[] data, int offset)
    {
        /* The actual touch event */
        
        offset = MtVcElementHeader.serialize(data, offset, MtVcElementHeader.HEADER_SIZE + DATA_SIZE, MtVcConstants.MT_EL_TYPE_RAW_TOUCH_INPUT);

        offset = ArrayWriter.writeInt2(data, offset, x);          // The Touch event x position
        offset = ArrayWriter.writeInt2(data, offset, y);          // The Touch event y position
        offset = ArrayWriter.writeInt4(data, offset, Time);       // The time of the touch event
        offset = ArrayWriter.writeInt2(data, offset, ID);         // The Touch ID. There can be multiple touch ids active at the same time.
        offset = ArrayWriter.writeInt2(data, offset, TouchState); // The Touch event type (down, up or moved)
        // Pads the element to the 14-byte DATA_SIZE; removing this would leave the element shorter
        // than its declared byte count.
        offset = ArrayWriter.writeInt2(data, offset, 0);          // The Touch event padding in place of the pressure info
        
        // process the chained link
        if (m_nextElement != null)
        {
            offset = m_nextElement.serialize(data, offset);
        }
        
        return offset;
    }

    @Override
    public String toString()
    {
        String str = (this == NullMtVcTouchData)
            ? "MtVcTouchData { NULL }"
            : "MtVcTouchData { x=" + x + ", y=" + y + ", Time=" + Time + ", ID=" + ID + ", TouchState=" + TouchState + " }";
        if (m_nextElement != null)
        {
            str += m_nextElement.toString();
        }
        return str;
    }
}
