/*
 * A separate MapperException subtype that callers can catch on its own; each constructor passes
 * its arguments unchanged to the matching superclass constructor.
 */
package dsg.umlsmap.util;

public class MapperConfigException extends MapperException {

	/**
	 * A fixed serialization id keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 6524458442696423305L;


	public MapperConfigException(){
		super();
	}
	
    public MapperConfigException(String message){
    	super (message);    	
    }
    
    public MapperConfigException(String message, Throwable cause){
    	super (message, cause);    
    }
    
    public MapperConfigException(Throwable cause){
    	super (cause);    
    }
}
