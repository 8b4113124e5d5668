package com.garravan.irt.common.facade;

/**
 * Implemented by IFlowParameterResolverService; the other parts reach it through this type only.
 */
public interface IFlowParameterResolverServiceFacade {
}
