/*
 * Handles GET and POST alike by dispatching on the action parameter: "mtupdate" goes to a shared
 * MTUpdateManager, and any other value runs a web service call. A call names a service class and a
 * function. The servlet then either compile-checks that class or builds a query DAO for it and
 * streams its XML, wrapping the output and any error text in a RESULT element. An optional request
 * context is published per thread for the length of the call and read through
 * getContextParameters.
 */
package com.norrinex.xmlsp;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WebServiceServlet extends HttpServlet
{
    protected static Logger logger = Logger.getLogger( WebServiceServlet.class );

    /**
     * Created once in init and shared by every request thread this servlet serves.
     */
    protected MTUpdateManager mtUpdateManager;

    /**
     * Holds the context ServletParameters for the thread handling a call; it is cleared in the
     * finally block of processWebserviceCall so a pooled thread never carries one request's
     * context into the next.
     */
    protected static ThreadLocal contextParameters = new ThreadLocal();
    
    /**
     * Construct the servlet
     */
    public WebServiceServlet() 
    {   
    }

    public void init( ServletConfig servletConfig ) throws ServletException 
    {
        super.init( servletConfig );
        mtUpdateManager = new MTUpdateManager(servletConfig);        
    }

    public void doGet( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
         doPost(request, response);
    }

    public void doPost( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        String action = request.getParameter( "action" );
        logger.debug( "WebServiceServlet action: " + action );
                
        if ( "mtupdate".equals(action) )
            processMTUpdate( request, response );
        else
            processWebserviceCall( request, response );    
    }
    
    protected void processMTUpdate( HttpServletRequest request, HttpServletResponse response ) throws IOException 
    {
        logger.debug( "In mtupdate" );
        mtUpdateManager.processRequest(request, response);
    }
    
    
    protected void processWebserviceCall( HttpServletRequest request, HttpServletResponse response ) throws IOException 
    {
        String className  = null;
        String methodName = null;        
        
        // The content type and charset are set before getWriter is called, because the servlet API
        // fixes the writer's encoding at that point.
        response.setContentType( "text/xml; charset=utf-8");                
        
        Writer out = response.getWriter();
        try
        {
            if ( logger.isDebugEnabled() )
                logger.debug( "Parsing Parameters..." );

            ServletParameters parameters = new ServletParameters( request, getServletContext() );
            className  = parameters.get( "SERVICEPOINT" );
            methodName = parameters.get( "FUNCTION"     );
            
            String context = parameters.get( "REQUEST_CONTEXT" );
            // Only a non-empty context is published; otherwise getContextParameters reports EMPTY.
            if ( context.length() > 0 ) {
                if ( logger.isDebugEnabled() )
                    logger.debug( "WebserviceCall Context: " + context );
                contextParameters.set( new ServletParameters( context ) );
            }
                      
            String contextPath = getServletContext().getRealPath("/");            
            
            out.write( "<?xml version=\"1.0\" encoding=\"utf-8\" ?><RESULT>" );

            if( className.equals("") || methodName.equals("") )
            {
                out.write( "<WEBSERVICE_PROTOCOL_ERROR/>" );
                logger.error( "WEBSERVICE_PROTOCOL_ERROR: Service Name and/or Method Name is empty." );
            }
            else if ( methodName.equals( "_test" ) )
            {
                // The "_test" function only loads and initializes the named class through a
                // CompilingClassLoader rooted at the web app directory. Compilation errors are
                // returned inside ERROR, and a successful load writes nothing inside RESULT.
                ClassLoader cl = BeanFactory.class.getClassLoader();
                CompilingClassLoader ccl = new CompilingClassLoader( cl, contextPath );

                try
                {
                    Class.forName( className, true, ccl );
                }
                catch( CompilationErrorsException e )
                {
                    String errors = e.getCompilationErrors();
                    out.write( "<ERROR><![CDATA["+escapeCData(errors)+"]]></ERROR>" );
                }
            }
            else
            {
                IQueryDao queryDao;
                queryDao = (IQueryDao)BeanFactory.createQueryDao( className, contextPath );
                                    
                queryDao.getXml( out, parameters );
            }            
            
        }catch ( CompilationErrorsException e )
        {
            // Compilation failures during DAO creation get their own handler, so the compiler
            // messages reach the client and not just an exception summary.
            String error = "Failed calling WebMethod " + methodName + "@" + className + "\n" + e.getCompilationErrors();
            logger.error( error );
            out.write( "<ERROR><![CDATA["+escapeCData(error)+"]]></ERROR>" );            
        }catch ( Exception e )
        {
            QueryDaoException qde = new QueryDaoException( "Failed calling WebMethod " + methodName + "@" + className, e );
            logger.error( "", e );
            out.write( "<ERROR><![CDATA["+escapeCData(qde.toString())+"]]></ERROR>" );            
        }finally
        {
            // Runs on every path, so the closing RESULT tag is always written and the writer
            // closed.
            contextParameters.set( null );
            out.write( "</RESULT>" );
            out.close();
        }
    }

    /**
     * Lets code running inside a web service call read its REQUEST_CONTEXT parameters without
     * having them passed in; outside a call, or with no context, it returns
     * ServletParameters.EMPTY rather than null.
     */
    public static ServletParameters getContextParameters()
    {
        ServletParameters servletParameters = (ServletParameters) contextParameters.get();
        if ( servletParameters == null )
            servletParameters= ServletParameters.EMPTY;
        return servletParameters;
    }

    // Splits any CDATA end marker so the text cannot close the CDATA section
    private static String escapeCData( String text )
    {
        // valueOf turns a null message into "null". For example, "a]]>b" becomes
        // "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
        return String.valueOf( text ).replace( "]]>", "]]]]><![CDATA[>" );
    }
     
}
