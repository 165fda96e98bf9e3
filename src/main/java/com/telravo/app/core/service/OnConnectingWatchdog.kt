package com.telravo.app.core.service
