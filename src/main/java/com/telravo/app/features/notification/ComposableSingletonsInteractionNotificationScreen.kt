package com.telravo.app.features.notification
