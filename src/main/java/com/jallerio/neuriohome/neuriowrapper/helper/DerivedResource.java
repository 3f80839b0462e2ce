package com.jallerio.neuriohome.neuriowrapper.helper;

/**
 * Resource computed from another TimedResource, refreshed through the source's listeners rather
 * than by its own API fetch.
 */
public class DerivedResource<T, M> extends TimedResource<T> {

	// derived resources should not be handling their own fetching
	@Override
	protected final boolean fetchFromApi() {
		return false;
	}

	/**
	 * subscribes this object to its source updates
	 * 
	 * @param source The source resource to follow
	 */
	public DerivedResource(TimedResource<M> source) {
		super(0);		
		subscribeToSource(source);
	}

	public DerivedResource(TimedResource<M> source, boolean cached, String name, Class resourceClass) {
		super(0, cached, name, resourceClass);
		subscribeToSource(source);
		if (cached) readCache();
	}

	/**
	 * Generic counterpart of refresh listener
	 */
	public static interface OnSourceRefreshListener extends TimedResource.OnDataRefreshListener {}

	/**
	 * subscribe to source updates
	 * 
	 * @param	source		the source resources to update local data from			
	 */
	private void subscribeToSource(final TimedResource<M> source) {
		source.addRefreshListener(
				new OnSourceRefreshListener(){

					@Override
					public void onDataRefreshed() {
						onSourceRefreshed(source);
					}
			
		});
	}

	protected void onSourceRefreshed(TimedResource<M> sourceResource) {
		// Caches whatever resource holds at this point, so overrides that derive new data should
		// set it before calling this.
		if (properties.cached) cacheResource();
	}
	
}
