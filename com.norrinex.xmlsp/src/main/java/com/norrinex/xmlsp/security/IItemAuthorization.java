package com.norrinex.xmlsp.security;

import java.util.Properties;

/**
 * IItemAuthorization interface defines contract responsible for signalling whether
 * the user identified by userId would be authorized to access specific item. User
 * identity contract is defined by IAuthentication interface
 */
public interface IItemAuthorization
{
    /** Checks user authorization to access specific items identified by names
     *
     * @param userId         User identifier
     * @param itemName       Item to be accessed
     * @param authProperties Item authorization properties
     *
     * @return true  if current user is authorized to access an item, else false
     */
    boolean authorizeItem(String userId, String itemName, Properties authProperties);

    /** Returns list of items (identified by name) that the userId is missing
     *  authorization to access
     * @param  userId         userId
     * @param  authProperties Item authorization properties
     *
     * @return list of items which user has no authorization to access
     */
    String[] getNonAuthorizedItems(String userId, Properties authProperties);

    /** Returns list of items (identified by name) that the userId user
     *  would be authorized to access
     * @param  userId         userId
     * @param  authProperties Item authorization properties
     *
     * @return list of items which user has authorization to access
     */
    String[] getAuthorizedItems(String userId, Properties authProperties);

}
