/*
 * Keeps a process-wide, insertion-ordered registry of ServiceListener objects and notifies them as
 * each request starts and finishes. It also records the current request and response per thread,
 * so code running inside the request can fetch them. Mutators are synchronized and copy-on-write:
 * each clones the map, changes the clone and swaps the reference, so a notification loop keeps
 * iterating its own snapshot. fireServiceBegin and fireServiceEnd are meant to be called as a pair
 * on the same thread.
 */
package com.norrinex.xmlsp.security;

import java.util.LinkedHashMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This class allows to add ServiceListener instances that will be invoked before and
 * after servicing requests by servlets/jsps that are invoked by the AuthorizationFilter.
 */
public class ServiceManager
{
    private static final Logger logger = Logger.getLogger(ServiceManager.class);

    private static final Object dummy = new Object();
    /**
     * Used as an ordered set: keys are listeners and every value is the dummy marker. A put
     * returning dummy therefore means the listener was already present, and registration order is
     * notification order.
     */
    private static LinkedHashMap/*<ServiceListener, dummy>*/ listeners = new LinkedHashMap(10);
    private static ThreadLocal processingRequest = new ThreadLocal();
    private static ThreadLocal processingResponse = new ThreadLocal();

    public static synchronized boolean addListener(ServiceListener listener)
    {
        // Listeners may be iterated over while being changed,
        // so changes are made to a clone which then replaces the map
        LinkedHashMap l = (LinkedHashMap) listeners.clone();
        // For a new listener, put returns null, so b is true and the clone is published; for a
        // duplicate, put returns dummy and the old map is kept.
        boolean b = l.put(listener, dummy) != dummy;

        if (b)
            listeners = l;

        return b;
    }

    public static synchronized boolean addListeners(ServiceListener[] listenerz)
    {
        LinkedHashMap l = (LinkedHashMap) listeners.clone();

        boolean b = false;

        for (int i = 0; i < listenerz.length; i++)
        {
            ServiceListener listener = listenerz[i];
            // b becomes true if at least one listener was new; adding [A, B] while A is registered
            // stores B and returns true.
            b |= l.put(listener, dummy) != dummy;
        }

        if (b)
            listeners = l;

        return b;
    }

    public static synchronized boolean removeListener(ServiceListener listener)
    {
        LinkedHashMap l = (LinkedHashMap) listeners.clone();
        // remove returns dummy only for a registered listener; an absent one leaves the map
        // unchanged and the method returns false.
        boolean b = l.remove(listener) ==dummy;

        if (b)
            listeners = l;

        return b;
    }

    /**
     * The view wraps whichever map is current at call time; later changes replace the field rather
     * than alter that map.
     */
    public static synchronized Set /*< ServiceListener >*/getListeners()
    {
        // Do not expose our private map
        return Collections.unmodifiableSet(listeners.keySet());
    }

    public static void fireServiceBegin(HttpServletRequest request, HttpServletResponse response)
    {
        processingRequest.set(request);
        processingResponse.set(response);

        // Each listener's exceptions, Errors included, are logged and swallowed so the remaining
        // listeners still run.
        for (Iterator it = getListeners().iterator(); it.hasNext();)
        {
            ServiceListener listener = (ServiceListener) it.next();
            try
            {
                listener.serviceBegin(request, response);
            }
            catch (Throwable e)
            {
                logger.warn("Exception in ServiceListener (" + listener.getClass() + ")", e);
            }
        }
    }

    public static void fireServiceEnd(HttpServletRequest request, HttpServletResponse response)
    {
        for (Iterator it = getListeners().iterator(); it.hasNext();)
        {
            ServiceListener listener = (ServiceListener) it.next();
            try
            {
                listener.serviceEnd(request, response);
            }
            catch (Throwable e)
            {
                logger.warn("Exception in ServiceListener (" + listener.getClass() + ")", e);
            }
        }

        // Clearing prevents a later request on a reused thread from seeing a stale request or
        // response.
        processingRequest.set(null);
        processingResponse.set(null);
    }

    /**
     * Returns null on a thread that is not between fireServiceBegin and fireServiceEnd.
     */
    public static HttpServletRequest getProcessingRequest()
    {
        return (HttpServletRequest) processingRequest.get();
    }

    public static HttpServletResponse getProcessingResponse()
    {
        return (HttpServletResponse) processingResponse.get();
    }

}
