/*
 * These are type aliases only, so each name is the same class as its target; UserReq and
 * MemberRequest are both UserRequests.
 */
package com.renrorel.german.network.req

/*
 * The request objects under the names their callers use.
 */

typealias TopicReq = TopicRequest

typealias UserReq = UserRequests

typealias MemberRequest = UserRequests

typealias MemberSearchRequest = SearchRequest

typealias UpdateReq = UpdateRequests

typealias LoginReq = LoginRepository

typealias CoterieReq = CoterieRepository

typealias PunchReq = SpaceActivityRequest

typealias AreaReq = AreaRepository
