/*
 * Collects resources in the order they are added and can log them or report their count.
 * getResources returns the live list, so changes made through it show up here.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class PnaResourceDocument {

    private ArrayList<Resource> resources = new ArrayList<>();

    public void addResource(Resource resource) {
        resources.add(resource);
    }

    public void logResources() {
        AppLog.info("PNAResDoc",
                "Count: " + resources.size());
        for (Resource resource : resources) {
            AppLog.info("PNAResDoc", resource.toString());
        }
    }

    public List<Resource> getResources() {
        return resources;
    }

    @Override
    public String toString() {
        // Prints only the resource count, not the resources themselves.
        return "PNAResourceDocument{" +
                "\nResources Count:" + resources.size() +
                "\n\n}" + "\n";
    }
}
