package flipboard.service

class UserPreferencesScope(user: User2) : SectionRepositoryListener(user, null)
