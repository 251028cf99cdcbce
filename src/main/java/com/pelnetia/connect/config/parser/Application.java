package com.pelnetia.connect.config.parser;

import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.cuo.CUOUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * device, Top Config file contents mapping class(application.json)
 * 
 */
public class Application {
    /**
     * Lists are kept as given. minValidDate and maxValidDate are computed in the constructor and
     * change only when updateMinAndMaxValidDates is called again.
     */
    private List<Resource> resources;
    private List<Content> contents;
    private String minValidDate;
    private String maxValidDate;

    public Application(List<Resource> resources, List<Content> contents) {
        this.resources = resources;
        this.contents = contents;
        updateMinAndMaxValidDates();
    }

    /**
     * Each content's own window is the overlap of its marker and object windows: the later start
     * and the earlier end. The overall minimum is the earliest of those starts, and the maximum is
     * the latest of those ends. Example: marker days 1–30 and object days 10–40 give 10–30. An
     * empty contents list leaves both bounds null.
     */
    public void updateMinAndMaxValidDates() {
        String minDate = null;
        String maxDate = null;

        // Update minimum and maximum date range
        for (Content content : contents) {
            String contentMinDate = null;

            // Takes the later date for minimum date

            if (CUOUtil.getDateFromString(content.getMarker().getValidStartDate()).after(CUOUtil.getDateFromString(content.getObject().getValidStartDate()))) {
                contentMinDate = content.getMarker().getValidStartDate();
            } else {
                contentMinDate = content.getObject().getValidStartDate();
            }

            // A null minDate marks the first content.
            if ((minDate == null) || (CUOUtil.getDateFromString(minDate).after(CUOUtil.getDateFromString(contentMinDate)))) {
                minDate = contentMinDate;
            }


            String contentMaxDate = null;

            // Takes the earlier date for maximum date
            if (CUOUtil.getDateFromString(content.getMarker().getValidEndDate()).after(CUOUtil.getDateFromString(content.getObject().getValidEndDate()))) {
                contentMaxDate = content.getObject().getValidEndDate();
            } else {
                contentMaxDate = content.getMarker().getValidEndDate();
            }

            // Keeps the latest end across all contents, so the range spans every content's window
            // even if there are gaps between them.
            if ((maxDate == null) || (CUOUtil.getDateFromString(contentMaxDate).after(CUOUtil.getDateFromString(maxDate)))) {
                maxDate = contentMaxDate;
            }
        }

        minValidDate = minDate;
        maxValidDate = maxDate;

        Logs.log("Min Valid Date: %s", minValidDate);
        Logs.log("Max Valid Date: %s", maxValidDate);
    }

    /*
     * Find content by ID
     *
     * @param contentID
     * @return Content
     */
    public Content getContent(String contentId) {
        // Returns the first match when IDs repeat, and null when none matches.
        for (Content content : contents) {
            if (content.getContentId().equals(contentId)) {
                return content;
            }
        }
        return null;
    }

    /*
     * Find resource by ID
     *
     * @param resourceId
     * @return Resource
     */
    public Resource getResource(String resourceId) {
        for (Resource resource : resources) {
            if (resource.getResourceId().equals(resourceId)) {
                return resource;
            }
        }
        return null;
    }

    /*
     * Returns valid contents for given date
     *
     * @param date
     * @return contents
     */
    public List<Content> getValidContents(Date date) {
        // The marker window is checked against the given date, and the object window against the
        // current time.
        List<Content> validContents = new ArrayList<Content>(contents.size());
        for (Content content : contents) {
            if ((CUOUtil.isDateWithinDates(date, content.getMarker().getValidStartDate(), content.getMarker().getValidEndDate()) == CUOUtil.DateCompare.inside_range) && (CUOUtil.isDateWithinDates(new Date(), content.getObject().getValidStartDate(), content.getObject().getValidEndDate()) == CUOUtil.DateCompare.inside_range)) {
                validContents.add(content);
            }
        }
        return validContents;
    }

    /*
     * Returns number of valid contents for given date
     *
     * @param date
     * @return number of contents
     */
    public int getNumberOfContentsValidForDate(Date date) {
        List<Content> validContents = getValidContents(date);
        return validContents.size();
    }

    /*
     * Get resource for object data
     *
     * Only valid for CG and Movie data
     *
     * @param content
     * @return resource
     */
    public Resource getObjectResource(Content content) {
        // Only Movie and CG carry a single resource; other object types give null. An ID not found
        // in resources also gives null.
        Resource resource;
        if (content.getObject() instanceof Movie) {
            resource = getResource(((Movie) content.getObject()).getResourceId());
            return resource;

        } else if (content.getObject() instanceof CG) {
            resource = getResource(((CG) content.getObject()).getResourceId());
            return resource;
        } else {
            return null;
        }
    }

    /*
     * Get all resource for object data
     *
     * Only valid for CG, MOVIE and SLIDE SHOW data
     *
     * @param content
     * @return resource
     */
    public List<Resource> getObjectResources(final Content content) {
        List<Resource> resourceList;
        if (content.getObject() instanceof Movie) {
            // One-element list. The element is null when the resource ID is not found in
            // resources.
            resourceList = new ArrayList<Resource>() {{
                add(getResource(((Movie) content.getObject()).getResourceId()));
            }};
            return resourceList;

        } else if (content.getObject() instanceof CG) {
            resourceList = new ArrayList<Resource>() {{
                add(getResource(((CG) content.getObject()).getResourceId()));
            }};
            return resourceList;
        } else if (content.getObject() instanceof SlideShow) {
            SlideShow slideShow = (SlideShow) content.getObject();
            resourceList = new ArrayList<Resource>(slideShow.getResourceIds().size());
            // Keeps the slide show's ID order. Unknown IDs add null entries, so positions still
            // line up with the IDs.
            for (String resourceId : slideShow.getResourceIds()) {
                resourceList.add(getResource(resourceId));
            }
            return resourceList;
        }
        // Other object types give null rather than an empty list.
        return null;
    }

    /*
     * Get sound resource for object data
     *
     * Only valid for CG
     *
     * @param content
     * @return resource
     */
    public Resource getObjectResourceFromQmd(final Content content) {
        Resource resource;
        if (content.getObject() instanceof CG) {
            // Looks up the CG's sound resource, not its main resource.
            resource = getResource(((CG) content.getObject()).getSoundResourceId());
            return resource;

        } else {
            Logs.log("Invalid content specified.");
            return null;
        }
    }

    public List<Resource> getResources() {
        return resources;
    }

    public List<Content> getContents() {
        return contents;
    }

    public String getMinValidDate() {
        return minValidDate;
    }

    public String getMaxValidDate() {
        return maxValidDate;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        return sb.toString();
    }
}
