/*
 * Another MapperException subtype that adds no state or behaviour; its four constructors only
 * delegate to the matching superclass ones.
 */
package dsg.umlsmap.util;

public class MapperPersistenceException extends MapperException{

	private static final long serialVersionUID = 6524458442696423305L;

	public MapperPersistenceException(){
		super();
	}
	
    public MapperPersistenceException(String message){
    	super (message);    	
    }
    
    /**
     * Passing the cause keeps the underlying failure reachable through getCause() and in the
     * printed stack trace.
     */
    public MapperPersistenceException(String message, Throwable cause){
    	super (message, cause);    
    }
    
    public MapperPersistenceException(Throwable cause){
    	super (cause);    
    }
}
