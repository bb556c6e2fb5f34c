package net.dormebex.data.repository.resource

/**
 * Suspend resource that converts a network result into an app type.
 */
abstract class NetworkOnlyTranslatedSuspendResource<ResultType, AppType> : BaseSuspendResource<ResultType, AppType>()
