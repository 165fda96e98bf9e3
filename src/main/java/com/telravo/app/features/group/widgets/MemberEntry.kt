/*
 * Models each slot of a member list as either a real member or one of three fixed action entries.
 */
package com.telravo.app.features.group.widgets

import com.telravo.app.api.model.GroupMember

internal sealed class MemberEntry {
    data class Member(val value: GroupMember) : MemberEntry()
    data object Invite : MemberEntry()
    data object Kick : MemberEntry()
    data object SetAdmin : MemberEntry()
}
