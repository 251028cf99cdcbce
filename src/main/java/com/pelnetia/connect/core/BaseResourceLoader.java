/*
 * Abstract base for loaders that fetch an Application's resources, either for an explicit content
 * list or by a reference date with a PeriodType choosing the AutoDLDates or ValidDates period;
 * construction passes straight to CUOBaseLoader.
 */
package com.pelnetia.connect.core;

import android.content.Context;

import com.pelnetia.connect.config.parser.Application;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.cuo.CUOBaseLoader;

import java.util.Date;
import java.util.List;

public abstract class BaseResourceLoader extends CUOBaseLoader {

	public BaseResourceLoader(Context context, BaseLoaderDelegate delegate) {
		super(context, delegate);
	}
	
	public enum PeriodType
	{
		AutoDLDates,
		ValidDates
	}

	public abstract void loadResources(Application app, Date referenceDate, PeriodType type);
	public abstract void loadResources(Application app, List<Content> contents);
	
}
