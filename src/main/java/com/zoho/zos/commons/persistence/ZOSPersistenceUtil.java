package com.zoho.zos.commons.persistence;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.zoho.zos.commons.exceptions.SchemaLookupException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods to get instances of schemas on which ZOS local operations can be performed
 * and to check or reserve the common dataspace
 * */
public abstract class ZOSPersistenceUtil {

    private static final Logger LOGGER = Logger.getLogger(ZOSPersistenceUtil.class.getName());

    /**
     * The dataspace name used by getGlobalDB, doesCommonDataspaceExist and reserveAppCommonSpace;
     * changing it changes all three together.
     */
    private static final String COMMON_SPACE = "ObjectStorage";

    /**
     * This method looks up default dataspace configured for current datacentre
     * @return default persistence instance
     * @throws RuntimeException whenever something goes wrong in looking up
     * */
    public static Persistence getLocalDB () {
        Persistence pObj=null;
        try{
            pObj=(Persistence)BeanUtil.lookup("Persistence");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // The cause is logged above because the RuntimeException thrown here carries only its
            // message.
            throw new RuntimeException(e.getMessage());
        }
        return pObj;
    }

    /**
     * This method looks up the common schema
     * @return Global persistence
     * @throws RuntimeException whenever looking up fails
     * */
    public static Persistence getGlobalDB(){
        Persistence globalPersistence = null;
        try {
            globalPersistence = (Persistence) BeanUtil.lookup(
                    "Persistence", COMMON_SPACE
            );
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // Callers get only this generic message; the cause and its details are kept only in
            // the log entry above.
            throw new RuntimeException("something went wrong");
        }
        return globalPersistence;
    }

    /**
     * This looks up for an instance of schema with given name
     * @param schemaName - name of the dataspace to look up
     * @return Persistence instance bound to specific schema
     * @throws SchemaLookupException whenever anything goes wrong
     * */
    public static Persistence getSchema(String schemaName) throws SchemaLookupException{
        Persistence persistence = null;
        try {
            persistence = (Persistence) BeanUtil.lookup(
                    "Persistence", schemaName
            );
        } catch (Exception e) {
            // Nothing is logged here; the cause travels with the SchemaLookupException instead.
            throw new SchemaLookupException("schema lookup failed for "+schemaName, e);
        }
        return persistence;
    }

    public static boolean doesCommonDataspaceExist(){
        return doesSchemaExist(COMMON_SPACE);
    }

    /**
     * Reserves the dataspace under the same name that getGlobalDB looks up.
     */
    public static void reserveAppCommonSpace() throws Exception{
        reserveCommonDataSpace(COMMON_SPACE);
    }

    /**
     * Errors from the bean lookup or the reservation reach the caller unlogged.
     */
    public static void reserveCommonDataSpace(String appId) throws Exception{
        Collaboration collaboration = (Collaboration)BeanUtil.lookup("CollaborationBean");
        collaboration.reserveDataSpace(appId);
    }

    /**
     * Any exception is logged and reported as false, so callers cannot tell an absent dataspace
     * from a failed check.
     */
    protected static boolean doesSchemaExist(String schemaName){
        boolean doesExist = false;
        try {
            Collaboration collaboration = (Collaboration)BeanUtil.lookup("CollaborationBean");
            doesExist = collaboration.dataSpaceExists(schemaName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Common space reservation failed", e);
        }
        return doesExist;
    }
}
