/*
 * Signalling holder: complete stores a result, sets ready and wakes one waiter on this object;
 * reset clears ready for reuse.
 */
package app.session2;

public class SyncResult{
    private boolean ready = false;
    private Object result;

    public void complete(int status, Object result){
        synchronized(this){
            this.result = result;
            ready = true;
            notify();
        }
    }

    public boolean getReady() {
        return ready;
    }

    public void reset(){
        synchronized(this){
            ready = false;
        }
    }
}
