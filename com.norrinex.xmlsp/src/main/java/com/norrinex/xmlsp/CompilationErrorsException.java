/*
 * ClassNotFoundException carrying the compiler's captured error text, so loading callers can show
 * why compilation failed.
 */
package com.norrinex.xmlsp;

public class CompilationErrorsException extends ClassNotFoundException {

private  String  _errors;

public CompilationErrorsException(String text, String errors){
    super(text);
    _errors =  errors;
  }
public String getCompilationErrors(){
    return _errors;
  }
    
}
