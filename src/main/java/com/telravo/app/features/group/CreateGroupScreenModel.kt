package com.telravo.app.features.group

import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.openim.OpenIMFriendInfo

private fun OpenIMFriendInfo.toContactUI(): ContactItemUI {
  // Blank values are skipped: remark " " with nickname "Ann" gives "Ann", and the section is
  // computed from that name.
  val name = remark.ifBlank { nickname.ifBlank { userID } }
  return ContactItemUI(
    userID,
    name,
    faceURL,
    remark,
    computeSection(name),
  )
}
