package dsg.umlsmap.util;

/**
 * Base of the mapper's checked exceptions; catching it covers MapperConfigException and
 * MapperPersistenceException.
 */
public class MapperException extends Exception {

	private static final long serialVersionUID = -2470381526414733094L;

	public MapperException(){
		super();
	}
	
    public MapperException(String message){
    	super (message);    	
    }
    
    /**
     * Use this form when wrapping a lower-level failure, so getCause() still returns it.
     */
    public MapperException(String message, Throwable cause){
    	super (message, cause);    
    }
    
    public MapperException(Throwable cause){
    	super (cause);    
    }
}
