/*
 * Model of a BlueprintProject object: the encoded project text plus the objectId used by
 * getProject to fetch it.
 */
package com.nortatro.blueprint.web.model;

public class ParseProject
{
    private String encodedProject;
    private String objectId;

    /**
     * Leaves objectId null; only setObjectId fills it.
     */
    public static ParseProject newEncodedProject(String encodedProject)
    {
        ParseProject parseProject = new ParseProject();
        parseProject.setEncodedProject(encodedProject);
        return parseProject;
    }

    public String getEncodedProject()
    {
        return encodedProject;
    }

    public void setEncodedProject(String encodedProject)
    {
        this.encodedProject = encodedProject;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }
}
